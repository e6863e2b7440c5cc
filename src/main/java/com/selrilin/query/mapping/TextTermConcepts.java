/*
 * Groups every TermOccurrence of one distinct term with the term's normalized form, the token and
 * character positions of its first appearance, and three string-keyed score maps. Occurrences are
 * appended in call order to a list that getTermOccurrences returns live. toString and profile both
 * render one header line and then one line per occurrence; they differ only in whether each
 * occurrence prints its summary or its full concept profile.
 */
package com.selrilin.query.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents all the occurrences of a unique term in the
 * original text.
 */

public class TextTermConcepts implements Serializable 
{
	static final long serialVersionUID = -1l;

	private String term = "";
	private String normTerm = "";
	/**
	 * Both locations default to 0 rather than a marker value, so an unset location cannot be told
	 * apart from position 0.
	 */
	private int firstTokenLocation;
	private int firstCharLocation;
	
	private List<TermOccurrence> occurrences = new ArrayList<TermOccurrence>();
	
	// score maps
	private Map<String, Float> scoreMap = new HashMap<String, Float>();
	/**
	 * Like the occurrence-level maps, these start empty and are only returned live or replaced,
	 * never filled by this class.
	 */
	private Map<String, Float> posRelScoreMap = new HashMap<String, Float>();
	private Map<String, Float> negRelScoreMap = new HashMap<String, Float>();
	
	public TextTermConcepts(String t) 
	{
		this.term = t;
	}
	
	public String getTerm() {
		return this.term;
	}
	
	public void setNormalizedTerm(String norm) {
		this.normTerm = norm;
	}
	
	public String getNormalizedTerm() {
		return this.normTerm;
	}
	
	public void setFirstTokenLocation(int i) {
		this.firstTokenLocation = i;
	}
	
	public int getFirstTokenLocation() {
		return this.firstTokenLocation;
	}
	
	public void setFirstCharLocation(int i) {
		this.firstCharLocation = i;
	}

	public int getFirstCharLocation() {
		return this.firstCharLocation;
	}

	public void addTermOccurrence(TermOccurrence to) {
		this.occurrences.add(to);
	}
	
	public List<TermOccurrence> getTermOccurrences() {
		return this.occurrences;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// With firstCharLocation 12 and firstTokenLocation 3 the header starts "[Char:12 Token:3]
		// ", then the term, "=>", the normalized term and a newline.
		sb.append("[Char:" + firstCharLocation + " Token:" + firstTokenLocation + "] " 
				+ term + "=>" + normTerm + "\n");
		for (TermOccurrence to : this.occurrences) {
			sb.append("[OCCURENCE] " + to + "\n");
		}
		return sb.toString();
	}
	
	public String profile() {
		StringBuffer sb = new StringBuffer();
		sb.append("[Char:" + firstCharLocation + " Token:" + firstTokenLocation + "] " 
				+ term + "=>" + normTerm + "\n");
		for (TermOccurrence to : this.occurrences) {
			// Uses each occurrence's profile, so its [CONCEPT] lines appear directly under that
			// occurrence's summary.
			sb.append("[OCCURENCE] " + to.profile() + "\n");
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
