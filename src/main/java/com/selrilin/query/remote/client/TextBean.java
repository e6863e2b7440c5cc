/*
 * Holds one text request and its results: the chosen action, a language id, the input text, mapped
 * term concepts and category scores. The action is kept as a single int, so mapping and
 * categorizing exclude each other. A later set call replaces the earlier choice, and 0 means
 * neither has been chosen.
 */
package com.selrilin.query.remote.client;

import com.selrilin.query.mapping.TextTermConcepts;
import com.selrilin.query.textmining.CatScore;

import java.util.ArrayList;
import java.util.List;

public class TextBean {

	public static String BEAN_NAME = "text-bean";
	
	private int action = 0;
	
	/**
	 * Defaults to 1, the same value SpringQesClient passes when a caller gives no lng_id.
	 */
	private int lng_id = 1;
	
	private String text = "";
	
	private List<TextTermConcepts> terms = new ArrayList<TextTermConcepts>();
	private List<CatScore> cats = new ArrayList<CatScore>();

	public void setMappingAction() {
		action = 1;
	}
	
	public boolean isMappingAction() {
		return (action == 1) ? true : false;
	}
	
	public void setCategorizingAction() {
		action = 2;
	}
	
	public boolean isCategorizingAction() {
		return (action == 2) ? true : false;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String q) {
		text = q;
	}
	
	public void setLngId(int i) {
		lng_id = i;
	}
	
	public int getLngId() {
		return lng_id;
	}
	
	public List<TextTermConcepts> getTerms() {
		return terms;
	}
	
	/**
	 * Appends to whichever list is current. After setTerms, that is the caller's own list object,
	 * which this call then changes too.
	 */
	public void addTerm(TextTermConcepts term) {
		terms.add(term);
	}
	
	public void setTerms(List<TextTermConcepts> terms) {
		this.terms = terms;
	}
	
	public List<CatScore> getCategories() {
		return cats;
	}
	
	public void addCategory(CatScore cat) {
		cats.add(cat);
	}
	
	public void setCategories(List<CatScore> cats) {
		this.cats = cats;
	}	
}
