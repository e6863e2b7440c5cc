/*
 * Holds a term, the context it came from, and a list of candidate senses. toString uses the
 * senseId field, which starts as "U" and changes only through setSenseId. getSenseId returns the
 * senses list in its bracketed list text.
 */
package com.selrilin.query.textmining;

import java.util.ArrayList;
import java.util.List;

/**
 * Term context and sense
 */
public class ContextTermSense {
	
	private String context;
	private String term;
	private String senseId = "U";
	private List<String> senses = new ArrayList<String>();
	
	public ContextTermSense(String context, String term) {
		this.context = context;
		this.term = term;
	}
	
	public String getTerm() {
		return term;
	}
	
	public String getContext() {
		return context;
	}

	public void setSenseId(String id) {
		senseId = id;
	}
	
	public String getSenseId() {
		return senses.toString();
	}
	
	/**
	 * Duplicates and insertion order are kept.
	 */
	public void addSense(String sense) {
		senses.add(sense);
	}
	
	public String toString() {
		return term + "|" + senseId + "|" + context;
	}
}
