/*
 * Carries a term, an imuid and a message, with no logic. All three start as empty strings, so
 * getters return non-null until a setter stores null.
 */
package com.selrilin.query.remote.client;

public class SynBean {

	public static String BEAN_NAME = "syn-bean";
	
	private String term = "";
	
	private String imuid = "";
	
	private String message = "";
	
	public void setTerm(String t) {
		term = t;
	}
	
	public String getTerm() {
		return term;
	}
	
	public String getImuid() {
		return imuid;
	}
	
	public void setImuid(String s) {
		imuid = s;
	}
	
	public void setMessage(String m) {
		message = m;
	}
	
	public String getMessage() {
		return message;
	}
}
