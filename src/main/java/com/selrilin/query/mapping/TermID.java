package com.selrilin.query.mapping;

import java.io.Serializable;

/**
 * The class TermID stores a pair of an IMUID and its corresponding
 * health term.
 */
public class TermID implements Serializable 
{
	/**
	 * Shares the value -1 with the other serializable classes here.
	 */
	static final long serialVersionUID = -1l;
	
	private String term = "";
	private String imuid = "";
	
	public TermID(String t, String i) 
	{
		this.term  = t;
		this.imuid = i;
	}
	
	public String getTerm() {
		return this.term;
	}
	
	public String getImuid() {
		return this.imuid;
	}
	
	@Override
	public String toString() {
		// Tab-separated, IMUID first, then the term.
		return imuid + "\t" + term;
	}
}
