/*
 * Holds one piece of query text matched against the knowledge base, with its original and
 * normalized forms, token count and candidate concept nodes. It also keeps an optional special
 * concept and qualifier, plus two review flags. Term type questions go to the TermTypeMap
 * singleton using the normalized form, so setNormalizedTerm must be called before them.
 */
package com.selrilin.query.mapping;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.Concept;
import com.selrilin.query.kb.TermTypeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MappedTerm {

	protected String term = "";
	protected String normTerm = "";
	protected int token_count;
	
	/**
	 * Concepts are kept in the order added; the first acts as the primary concept unless one is
	 * set explicitly.
	 */
	private List<CTNode> concepts = new ArrayList<CTNode>();
	private CTNode primary_con;

	protected Concept special_con;
	
	protected String qualifier;
	
	private boolean correct = false;	
	private boolean checked = false;
	
	public MappedTerm(String t) {
		this.term = t;
	}
	
	public String getTerm() {
		return this.term;
	}
	
	public void setTokenCount(int c) {
		this.token_count = c;
	}
	
	public int getTokenCount() {
		return this.token_count;
	}
	
	/**
	 * A qualifier counts as one extra token, so 2 tokens with a qualifier give 3.
	 */
	public int getExtendedTokenCount() {
		return this.qualifier == null ? this.token_count : this.token_count + 1;
	}
	
	public void setNormalizedTerm(String norm) {
		this.normTerm = norm;
	}
	
	public String getNormalizedTerm() {
		return this.normTerm;
	}
	
	public CTNode getPrimaryConcept() {
		if (primary_con!=null) {
			return primary_con;
		} else if (concepts.size()>0) {
			return concepts.get(0);
		} else {
			return null;
		}
	}

	public void setPrimaryConcept(CTNode node) {
		this.primary_con= node;
	}
	
	/**
	 * Replaces the list with the caller's own. With a null list, hasConcept and isAmbiguous return
	 * false, but getPrimaryConcept (when no primary is set) and toString throw
	 * NullPointerException.
	 */
	public void setConcepts(List<CTNode> l) {
		this.concepts = l;
	}
	
	public void addConcept(CTNode c) {
		this.concepts.add(c);
	}
	
	public List<CTNode> getConcepts() {
		return this.concepts;
	}
	
	public boolean hasConcept() {
		return (this.concepts !=null && this.concepts.size()>0);
	}
	
	/**
	 * True only when there are two or more candidate concepts.
	 */
	public boolean isAmbiguous() {
		if (this.concepts!=null && this.concepts.size()>1) {
			return true;
		}
		return false;
	}
	
	public boolean isAcronym() {
		return TermTypeMap.get().isAcronym(normTerm);
	}

	public boolean isCommonAcronym() {
		return TermTypeMap.get().isCommonAcronym(normTerm);
	}

	public boolean isAbbreviation() {
		return TermTypeMap.get().isAbbreviation(normTerm);
	}

	public boolean isHomonym() {
		return TermTypeMap.get().isHomonym(normTerm);
	}

	public boolean isExcludedFromLinkingIndexing() {
		return TermTypeMap.get().isExcludedFromLinkingIndexing(normTerm);
	}

	
	/**
	 * The byte is widened to int because the type set holds Integer values, so a byte 3 matches
	 * Integer 3.
	 */
	public boolean isTermType(byte type_id) {
		Set<Integer> types = TermTypeMap.get().getTypes(normTerm);
		return types.contains((int) type_id);
	}
	
	public Set<Integer> getTermTypes() {
		Set<Integer> types = TermTypeMap.get().getTypes(normTerm);
		return types;
	}
	
	public void addSpecialConcept(Concept c) {
		this.special_con = c;
	}
	
	public Concept getSpecialConcept() {
		return special_con;
	}
	
	public boolean hasSpecialConept() {
		return (this.special_con != null);
	}

	public void setQualifier(String q) {
		this.qualifier = q;
	}
	
	public String getQualifier() {
		return this.qualifier;
	}
	
	/**
	 * These two flags are only stored here; callers both set and read them.
	 */
	public void setPrimaryConceptCorrect(boolean b) {
		this.correct = b;
	}
	
	public boolean isPrimaryConceptCorrect() {
		return correct;
	}

	public void setChecked(boolean b) {
		this.checked = b;
	}
	
	public boolean isChecked() {
		return this.checked;
	}
	
	/**
	 * Gives the term, key, qualifier and concept count separated by pipes; a missing qualifier
	 * prints as null.
	 */
	public String toString() {
		return this.term + "|" + this.normTerm + "|" + this.qualifier + "|" + this.concepts.size();
	}

}
