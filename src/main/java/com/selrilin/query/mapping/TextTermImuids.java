/*
 * Pairs a term with its normalized form, its concept name and one IMUID list for each occurrence
 * of the term. The one-argument constructor copies the term into all three names, and with no
 * setters those names stay fixed once built.
 */
package com.selrilin.query.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The class TextTermImuids stores a term, its normalized form, its concept
 * name and a list of IMUIDs for each occurrence of the term.
 */
public class TextTermImuids implements Serializable 
{
	static final long serialVersionUID = -1l;
	
	private String term = "";
	private String normalizedTerm = "";
	private String conceptName = "";
	
	/**
	 * One entry per occurrence, in the order addImuidListPerTermOccurence is called; each inner
	 * list is stored as passed, not copied.
	 */
	private List<List<String>> imuids = new ArrayList<List<String>>();
	
	public TextTermImuids(String t) 
	{
		this.term  = t;
		normalizedTerm = t;
		conceptName = t;
	}
	
	public TextTermImuids(String term, String normalizedTerm, String conceptName) {
		this.term  = term;
		this.normalizedTerm = normalizedTerm;
		this.conceptName = conceptName;
	}
	
	public String getTerm() {
		return this.term;
	}
	
	public String getNormalizedTerm() {
		return this.normalizedTerm;
	}
	
	public String getConceptName() {
		return this.conceptName;
	}
	
	public void addImuidListPerTermOccurence(List<String> ids) {
		this.imuids.add(ids);
	}
	
	public List<List<String>> getImuidLists() {
		return this.imuids;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(term).append(';');
		sb.append(normalizedTerm).append(';');
		sb.append(conceptName).append(';');
		// With no lists the output ends with the concept name and ';'; otherwise each list's own
		// string form follows, each ending in "; ".
		for (List<String> l : imuids) {
			sb.append(l).append("; ");
		}
		return sb.toString();
	}
}
