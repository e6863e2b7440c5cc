/*
 * Pairs a category label with a confidence and orders instances by descending confidence, so
 * sorting a list puts the most confident category first.
 */
package com.selrilin.query.textmining;

import java.io.Serializable;

/**
 * Category and confidence score, ordered by descending confidence
 */
public class CatScore implements Comparable, Serializable {
	
	static final long serialVersionUID = -1L;
	
	private String category;
	private double confidence;
	
	public CatScore(String cat, double conf) {
		category = cat;
		confidence = conf;
	}
	
	public String getCategory() {
		return category;
	}
	
	public double getConfidence() {
		return confidence;
	}

	/**
	 * Example: 0.9 compared with 0.4 gives -1, so 0.9 sorts first. A NaN confidence compares as 0
	 * with anything, and an argument that is not a CatScore throws ClassCastException.
	 */
	public int compareTo(Object o) {
		double c2 = ((CatScore) o).getConfidence();
		if (confidence > c2) {
			return -1;
		} else if (confidence < c2) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public String toString() {
		return category + "|" + confidence;
	}
	
}
