/*
 * Holds what a spelling JSP reads under BEAN_NAME: an input term, a correction string, a list of
 * SpellingCorrection entries and a message. Fields start as empty strings and an empty list, so a
 * page reading a bean whose setters were never called gets no nulls.
 */
package com.selrilin.query.remote.client;

import com.selrilin.query.kb.SpellingCorrectionMgr;

import java.util.ArrayList;
import java.util.List;

public class SpellBean {

	public static String BEAN_NAME = "spell-bean";
	
	private String term = "";
	private String correction = "";
	private List<SpellingCorrectionMgr.SpellingCorrection> list = new ArrayList<SpellingCorrectionMgr.SpellingCorrection>();
	private String message = "";
	
	public SpellBean() {
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public String getTerm() {
		return term;
	}

	public String getCorrection() {
		return correction;
	}

	public void setCorrection(String correction) {
		this.correction = correction;
	}

	public void setSpellingList(List<SpellingCorrectionMgr.SpellingCorrection> list) {
		this.list = list;
	}

	public List<SpellingCorrectionMgr.SpellingCorrection> getSpellingList() {
		return list;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	public String getMessage() {
		return message;
	}
}
