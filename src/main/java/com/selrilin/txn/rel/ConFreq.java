/*
 * Holds a concept id with its co-location count and its web search count, and both counts grow
 * through the add methods.
 */
package com.selrilin.txn.rel;

public class ConFreq implements Comparable{
	private String id;
	private int colo_count; // co-location count with all entry concepts
	private int yahoo_count; // web search count
    public ConFreq(String id, int count) {
    	this.id = id;
    	colo_count = count;
    }
    public String getId() {
    	return id;
    }
    public int getColoCount() {
    	return colo_count;
    }
    public void addColoCount(int c) {
        colo_count += c;	
    }
    public int getYahooCount() {
    	return yahoo_count;
    }
    public void addYahooCount(int c) {
    	yahoo_count += c;	
    }
	/**
	 * Orders by descending colo_count and ignores yahoo_count: counts 5 and 3 give -1, so the
	 * larger count sorts first.
	 */
	public int compareTo(Object o) {
		int diff1 = this.colo_count - ((ConFreq)o).getColoCount();
		if (diff1 > 0) return -1;
		else if (diff1 < 0) return 1;
		else {
			return 0;
		}

	}    
}
