/*
 * Holds one term with a set of integer type codes, five boolean flags that start false, and a
 * message, exposed only through accessors with no logic.
 */
package com.selrilin.query.remote.client;

import java.util.HashSet;
import java.util.Set;

public class TermTypeBean {

	public static String BEAN_NAME = "termtype-bean";
	
	/**
	 * Unlike the String fields of the other beans, this one has no initializer and stays null
	 * until setTerm runs.
	 */
	private String term;
	
	private Set<Integer> types = new HashSet<Integer>();  
	
	private boolean acronym = false;
	private boolean commonAcronym = false;
	private boolean homonym = false;
	private boolean abbreviation = false;
	private boolean excluded = false;
	
	private String message = "";
	
	public void setTerm(String t) {
		term = t;
	}
	
	public String getTerm() {
		return term;
	}
	
	public void setTypes(Set<Integer> set) {
		types = set;
	}
	
	public Set<Integer> getTypes() {
		return types;
	}
	
	public void setAcronym(boolean b) {
		acronym = b;
	}
	
	public boolean isAcronym() {
		return acronym;
	}
	
	public void setCommonAcronym(boolean b) {
		commonAcronym = b;
	}
	
	public boolean isCommonAcronym() {
		return commonAcronym;
	}
	
	public void setHomonym(boolean b) {
		homonym = b;
	}
	
	public boolean isHomonym() {
		return homonym;
	}
	
	public void setAbbreviation(boolean b) {
		abbreviation = b;
	}
	
	public boolean isAbbreviation() {
		return abbreviation;
	}
	
	/**
	 * The NotForLinkingIndexing property is stored in the field named excluded, so both names
	 * refer to the same flag.
	 */
	public void setNotForLinkingIndexing(boolean b) {
		excluded = b;
	}
	
	public boolean isNotForLinkingIndexing() {
		return excluded;
	}
	
	public void setMessage(String m) {
		message = m;
	}
	
	public String getMessage() {
		return message;
	}
}
