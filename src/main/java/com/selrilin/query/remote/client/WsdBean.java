/*
 * Holds the data for a word-sense page: the input text, a list of ContextTermSense results that
 * only grows through addTermSense, and a list of supported terms that can be rendered as one
 * string.
 */
package com.selrilin.query.remote.client;

import com.selrilin.query.textmining.ContextTermSense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WsdBean {
	
	public static String BEAN_NAME = "wsd-bean";
	
	private String text = "";
	private List<ContextTermSense> contexts = new ArrayList<ContextTermSense>();
	private List<String> supportedTerms = new ArrayList<String>();
	
	public WsdBean() {
		
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String q) {
		this.text = q;
	}
	
	public List<ContextTermSense> getTermSenses() {
		return contexts;
	}
	
	public void addTermSense(ContextTermSense ctx) {
		this.contexts.add(ctx);
	}
	
	public void setSupportedTerms(List<String> list) {
		supportedTerms = list;
	}
	
	public List<String> getSupportedTerms() {
		return supportedTerms;
	}
	
	/**
	 * Sorts the stored list in place, so the caller's list passed to setSupportedTerms is
	 * reordered too. Each term gets a trailing ", ": for example, ["b", "a"] gives "a, b, ".
	 */
	public String getTermsAsString() {
		Collections.sort(supportedTerms);
		StringBuffer sb = new StringBuffer();
		for (String term : supportedTerms) {
			sb.append(term + ", ");
		}
		return sb.toString();
	}
}
