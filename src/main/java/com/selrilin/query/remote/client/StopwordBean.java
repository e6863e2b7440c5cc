/*
 * Carries a term, a list of strings and a message, with no logic. The fields start as empty
 * values, so getters return non-null until a setter stores null.
 */
package com.selrilin.query.remote.client;

import java.util.ArrayList;
import java.util.List;

public class StopwordBean {

	public static String BEAN_NAME = "stopword-bean";
	
	private String term = "";
	private List<String> list = new ArrayList<String>();
	private String message = "";
	
	public void setTerm(String t) {
		term = t;
	}
	
	public String getTerm() {
		return term;
	}
	
	public void setList(List<String> l) {
		list = l;
	}
	
	public List<String> getList() {
		return list;
	}
	
	public void setMessage(String m) {
		message = m;
	}
	
	public String getMessage() {
		return message;
	}
}
