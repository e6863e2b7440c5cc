package com.selrilin.query.mapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores terms of a sentence, which identified by mapping against the term
 * or synonym table.
 */

public class SentenceConcepts 
{
	/**
	 * Both fields are set only by the constructor and never read in this class.
	 */
	private String sentence = "";
	private String senNum   = "";
	
	// The key is the original term
	private Map<String, MappedTerm> conceptMap = new HashMap<String,MappedTerm>();
	
	public SentenceConcepts(String senNum, String sen) 
	{
		this.senNum = senNum;
		this.sentence = sen;
	}
	
	public void addMappedTerm(MappedTerm mt) 
	{
		// Keyed by the term, so a later term with the same text replaces the earlier one.
		this.conceptMap.put(mt.getTerm(), mt);
	}
	
	public Map<String, MappedTerm> getMappedTerms() {
		return this.conceptMap;
	}
	
	public MappedTerm getMappedTerm(String term) {
		return this.conceptMap.get(term);
	}
}
