/*
 * Collects the result of one doctor lookup: the raw query, its normalized form, an optional parsed
 * DrPattern and the matched DrConcepts in the order they were added. DrConceptMapping creates one
 * per call, fills it through the setters and addConcept, and reads the concept count to stop
 * early.
 */
package com.selrilin.query.mapping.dr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DrMapper implements Serializable {

	static final long serialVersionUID = -1L;
	
	private String query;
	private String norm;
	/**
	 * Only mapDoctorsByPattern sets this; mapDoctor leaves it null, and both string methods handle
	 * that case.
	 */
	private DrPattern pattern;
	
	/**
	 * Starts empty and only grows; getConcepts returns this list itself, so callers see later
	 * additions and can modify it.
	 */
	private List<DrConcept> concepts = new ArrayList<DrConcept>();
	
	public DrMapper(final String query) {
		this.query = query;
	} // end DrMapper
	
	public String getQuery() {
		return this.query;
	} // end getQuery
	
	public void setQuery(final String q) {
		this.query = q;
	} // end setQuery
	
	public String getNormQuery() {
		return this.norm;
	} // end getNormQuery
	
	public void setNormQuery(final String nq) {
		this.norm = nq;
	} // end setNormQuery
	
	public void setPattern(final DrPattern p) {
		this.pattern = p;
	} // end setPattern
	
	public DrPattern getPattern() {
		return this.pattern;
	} // end getPattern
	
	public List<DrConcept> getConcepts() {
		return this.concepts;
	} // end getConcepts
	
	public void addConcept(final DrConcept c) {
		this.concepts.add(c);
	} // end addConcept
	
	@Override
	public String toString() {
		// One-line summary that gives the concept count rather than the concepts, e.g. "q|n|()|0"
		// when no pattern is set.
		return this.query + "|" + this.norm + "|(" + (this.pattern == null ? "" : this.pattern.toString()) + ")" + "|" + this.concepts.size();
	} // end toString
	
	public String toProfile() {
		// Builds a header line, an optional pattern line, then one "concept= " line per concept
		// from DrConcept.toString.
		StringBuffer sb = new StringBuffer();
		sb.append(this.query + "|" + this.norm + "|" + this.concepts.size() + "\n");
		if(this.pattern != null) {
			sb.append("pattern= ").append(this.pattern.toString()).append("\n");
		} // end if
		for(DrConcept con : this.concepts) {
			sb.append("concept= " + con + "\n");
		} // end for
		return sb.toString();
	} // end toProfile
	
	
}
