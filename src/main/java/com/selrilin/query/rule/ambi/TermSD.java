/*
 * Holds a term and three integers, one each for query, linker and indexer use, with no setters;
 * the factory turns each number into a string key to pick an AmbiRule.
 */
package com.selrilin.query.rule.ambi;

public class TermSD {
	
	private String term = "";
	private int sdQuery=0;
	private int sdLinker=0;
	private int sdIndexer=0;
	
	public TermSD(String term) {
		this.term = term;
	}
	
	public TermSD(String term, int sd_query, int sd_linker, int sd_index) {
		this.term = term;
		this.sdQuery = sd_query;
		this.sdLinker = sd_linker;
		this.sdIndexer = sd_index;
	}
	
	public String getTerm() {
		return term;
	}
	
	public int getSdNumForQuery() {
		return sdQuery;
	}
	
	public int getSdNumForLinker() {
		return sdLinker;
	}
	
	public int getSdNumForIndexer() {
		return sdIndexer;
	}
}
