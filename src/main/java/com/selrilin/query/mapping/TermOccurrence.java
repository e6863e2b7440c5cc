/*
 * Holds one matched occurrence of a term: its raw and normalized text, token count, offset,
 * acronym, abbreviation, homonym and exclusion flags, term types, health concepts, positive and
 * negative term lists, qualifier and three string-keyed score maps. Fields are set one at a time
 * through plain setters, with no checks or order between them. List, set and map setters keep the
 * object they are given rather than a copy, so later add calls write into it. toString gives a
 * one-line summary, and profile extends it with the concepts.
 */
package com.selrilin.query.mapping;

import com.selrilin.query.kb.HealthConcept;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TermOccurrence implements Serializable 
{
	static final long serialVersionUID = -1l;

	private String term = "";
	private String norm_term = "";
	private int token_count;
	/**
	 * Stays -1 until setOffset is called, so a non-negative value marks a recorded position;
	 * token_count has no such marker and reads 0 until set.
	 */
	private int offset = -1;
	private boolean acronym = false;
	private boolean commonAcronym = false;
	private boolean homonym = false;
	private boolean abbreviation = false;
	/**
	 * Backs setNotForLinkingIndexing and isNotForLinkingIndexing; toString prints it as
	 * indexingExcluded.
	 */
	private boolean excluded = false;
	private Set<Integer> termTypes = new HashSet<Integer>();

	private List<HealthConcept> concepts = new ArrayList<HealthConcept>();
	
	// lists of positive terms and negative terms of this occurrence
	private List<String> negativeTerms = new ArrayList<String>();
	/**
	 * Both lists start empty; after setPositiveTerms or setNegativeTerms the given list is the one
	 * addPositiveTerm or addNegativeTerm appends to, so it must be non-null and accept add.
	 */
	private List<String> positiveTerms = new ArrayList<String>();
	
	// qualifier found for this term, if any
	private String qualifier;
	
	// score maps
	private Map<String, Float> scoreMap = new HashMap<String, Float>();
	/**
	 * The three score maps start empty and are only returned or replaced here, never filled;
	 * getters return the live map, so callers fill it in place.
	 */
	private Map<String, Float> posRelScoreMap = new HashMap<String, Float>();
	private Map<String, Float> negRelScoreMap = new HashMap<String, Float>();
	
	public TermOccurrence(String term) {
		this.term = term;
	}
	
	public String getTerm() {
		return this.term;
	}
	
	public void setNormalizedTerm(String norm) {
		this.norm_term = norm;
	}
	
	public String getNormalizedTerm() {
		return this.norm_term;
	}
	
	public void setTokenCount(int c) {
		this.token_count = c;
	}
	
	public int getTokenCount() {
		return this.token_count;
	}
	
	public void setTermTypes(Set<Integer> types) {
		this.termTypes = types;
	}
	
	public Set<Integer> getTermTypes() {
		return this.termTypes;
	}
	
	public void setAcronym(boolean b) {
		this.acronym = b;
	}
	
	public boolean isAcronym() {
		return this.acronym;
	}
	
	public void setCommonAcronym(boolean b) {
		this.commonAcronym = b;
	}
	
	public boolean isCommonAcronym() {
		return this.commonAcronym;
	}
	
	public void setHomonym(boolean b) {
		this.homonym = b;
	}
	
	public boolean isHomonym() {
		return this.homonym;
	}
	
	public void setAbbreviation(boolean b) {
		this.abbreviation = b;
	}
	
	public boolean isAbbreviation() {
		return this.abbreviation;
	}

	public void setNotForLinkingIndexing(boolean b) {
		this.excluded = b;
	}
	
	public boolean isNotForLinkingIndexing() {
		return this.excluded;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public int getOffset() {
		return this.offset;
	}
	
	/**
	 * Keeps the caller's list; toString and profile both read it, so a null list makes them throw.
	 */
	public void setConcepts(List<HealthConcept> cons) {
		this.concepts = cons;
	}
	
	public List<HealthConcept> getConcepts() {
		return this.concepts;
	}
	
	public void setPositiveTerms(List<String> list) {
		this.positiveTerms = list;
	}
	
	public void addPositiveTerm(String pos) {
		this.positiveTerms.add(pos);
	}
	
	public List<String> getPositiveTerms() {
		return this.positiveTerms;
	}
	
	public void setNegativeTerms(List<String> list) {
		this.negativeTerms = list;
	}
	
	public void addNegativeTerm(String neg) {
		this.negativeTerms.add(neg);	
	}
	
	public List<String> getNegativeTerms() {
		return this.negativeTerms;
	}
	
	public void setQualifier(String q) {
		this.qualifier = q;
	}
	
	public String getQualifier() {
		return this.qualifier;
	}
	
	@Override
	public String toString() {
		// Shows only the number of concepts, not the concepts; a qualifier never set prints as
		// null.
		return "term=" + term + " normalized=" + norm_term + " token=" + token_count
				+ " offset=" + offset + " acronym=" + acronym +
				" common acronym=" + commonAcronym + " abbr=" + abbreviation + 
				" homonym=" + homonym + " indexingExcluded=" + excluded + " concepts=" +
				concepts.size() +
				" qualifier=" + qualifier +
				" types=" + termTypes;
	}
	
	/**
	 * Begins with the toString summary and adds one line per concept, each prefixed with
	 * [CONCEPT]; with no concepts the result equals toString.
	 */
	public String profile() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.toString());
		for (HealthConcept con : concepts) {
			sb.append("\n[CONCEPT] " + con);
		}
		return sb.toString();
	}

	public Map<String, Float> getScoreMap() {
		return scoreMap;
	}

	public void setScoreMap(Map<String, Float> scoreMap) {
		this.scoreMap = scoreMap;
	}

	public Map<String, Float> getPosRelScoreMap() {
		return posRelScoreMap;
	}

	public void setPosRelScoreMap(Map<String, Float> posRelScoreMap) {
		this.posRelScoreMap = posRelScoreMap;
	}

	public Map<String, Float> getNegRelScoreMap() {
		return negRelScoreMap;
	}

	public void setNegRelScoreMap(Map<String, Float> negRelScoreMap) {
		this.negRelScoreMap = negRelScoreMap;
	}

}
