/*
 * Pairs a term with its preserved form. tokenCount holds the term's character length, or 0 for
 * null.
 */
package com.selrilin.query.kb;

public class TermPreservation implements Comparable<TermPreservation>{
	private String term;
	private int tokenCount;
	private String preserved;
	public TermPreservation(String t, String p) {
		this.term = t;
		this.preserved = p;
		if (t!=null) this.tokenCount = this.term.length();
	}
	public String getTerm() {return this.term;}
	public int getTokenCount() {return this.tokenCount;}
	public String getPreservedTerm() {return this.preserved;}
	/**
	 * Longer terms sort first, so "heart attack" comes before "stroke"; equal lengths compare
	 * equal.
	 */
	public int compareTo(TermPreservation o2) {
		if (this.tokenCount > o2.getTokenCount())
			return -1;
		else if (this.tokenCount < o2.getTokenCount()) {
			return 1;
		} else
			return 0;
	}
	public String toString() {
		return this.term+"->"+this.preserved;
	}
	
}
