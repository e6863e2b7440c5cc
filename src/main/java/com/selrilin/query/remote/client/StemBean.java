/*
 * Holds the state of one stemming request and its answer: an input term, a single stem, a list of
 * StemmingMgr.TermStem pairs and a status message. It has only getters and setters and no logic,
 * and every field starts empty rather than null.
 */
package com.selrilin.query.remote.client;

import com.selrilin.query.kb.StemmingMgr;

import java.util.ArrayList;
import java.util.List;

public class StemBean {

	public static String BEAN_NAME = "stem-bean";
	
	private String term = "";
	private String stem = "";
	
	private List<StemmingMgr.TermStem> stemList = new ArrayList<StemmingMgr.TermStem>();
	
	private String message = "";
	
	public void setTerm(String t) {
		term = t;
	}
	
	public String getTerm() {
		return term;
	}
	
	public String getStem() {
		return stem;
	}
	
	public void setStem(String s) {
		stem = s;
	}
	
	public void setStemList(List<StemmingMgr.TermStem> l) {
		stemList = l;
	}
	
	public List<StemmingMgr.TermStem> getStemList() {
		return stemList;
	}
	
	public void setMessage(String m) {
		message = m;
	}
	
	public String getMessage() {
		return message;
	}
}
