/*
 * Summarises one target concept for the overall map file: built from its colocate count and total
 * frequency, with name and relation counts added through setters.
 */
package com.selrilin.txn.rel;

public class ColoStat implements Comparable{
	private String id;
	private String name;
	private int knownRelCount;
	private int knownRelTypeCount;
	private int colo_concept_count;
	private int total_freq;
	
	public ColoStat(String id, int con_count, int freq) {
		this.id = id;
		this.colo_concept_count = con_count;
		this.total_freq = freq;
	}
	
	public String getId() {
		return id;
	}
	
	public void setName(String n) {
		name = n;
	}
	
	public String getName() {
		return name;
	}
	
	public void setRelCount(int c) {
		knownRelCount = c;
	}
	
	public int getRelCount() {
		return knownRelCount;
	}
	
	public void setRelTypeCount(int c) {
		knownRelTypeCount = c;
	}
	
	public int getRelTypeCount() {
		return knownRelTypeCount;
	}
	
	public int getColoConceptCount() {
		return colo_concept_count;
	}
	
	public int getTotalFreq() {
		return total_freq;
	}
	
	/**
	 * Orders by colocated concept count from largest to smallest, using the sign of the
	 * difference: 5 against 3 gives -1, and equal counts give 0.
	 */
	@Override
	public int compareTo(Object o) { //descending
		int diff = this.colo_concept_count - ((ColoStat)o).getColoConceptCount();
		if (diff > 0)
			return -1;
		else if (diff < 0)
			return 1;
		else
			return 0;
	}

}
