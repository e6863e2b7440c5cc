/*
 * Serializable holder for the outcome of mapping a query to health concepts: a mapper fills it
 * through setters and adders, and callers read it afterward. It keeps the raw, prefiltered and
 * normalized query text, token counts, health and full-match flags, the mapped terms and concepts,
 * the maximal concepts, the special concepts and an optional DrMapper. The full-match accessors
 * combine the flag with the max_cons list. The non-concept token count depends on the query token
 * count being set first. profile, toString and profileAll dump these views as text, with the all-*
 * lists forming a separate view.
 */
package com.selrilin.query;

import com.selrilin.query.mapping.TermOccurrence;
import com.selrilin.query.mapping.dr.DrMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * holds the result of mapping a user's query into health concepts.
 */
public class HealthConceptMapper implements Serializable {
	/**
	 * A fixed id keeps Java serialization from deriving one from the class shape.
	 */
	static final long serialVersionUID = -1L;

	// query
	private String query = "";

	// pre-filtered query

	private String pre_query = "";

	// query after normalization

	private String norm_query = "";

	// number of tokens in the query

	private int token_count = 0;

	// number of tokens in the mapped concept

	private int con_token_count = 0;

	// number of tokens not in any mapped concept

	private int non_con_token_count = 0;

	// is health related

	private boolean health = false;

	// is full match

	private boolean full_match = false;

	// list of mapped terms

	private List<TermOccurrence> mterms = new ArrayList<TermOccurrence>();

	// list of mapped concepts

	private List<MappedHealthConcept> mconcepts = new ArrayList<MappedHealthConcept>();

	// list of maximum concepts

	private List<MappedHealthConcept> max_cons = new ArrayList<MappedHealthConcept>();

	// list of special mapped concepts

	private List<MappedConcept> special_cons = new ArrayList<MappedConcept>();

	// dr mapper

	private DrMapper drMapper;

	/**
	 * Leaves the text fields empty and the lists empty; setQuery supplies the query later.
	 */
	public HealthConceptMapper() {
	}

	public HealthConceptMapper(String q) {
		query = q;
	}

	public void setQuery(String q) {
		query = q;
	}

	public String getQuery() {
		return query;
	}

	public String getPrefilteredQuery() {
		return pre_query;
	}

	public void setPrefilteredQuery(String pq) {
		pre_query = pq;
	}

	public String getNormalizedQuery() {
		return norm_query;
	}

	public void setNormalizedQuery(String nq) {
		norm_query = nq;
	}

	public void setQueryTokenCount(int count) {
		token_count = count;
	}

	public int getQueryTokenCount() {
		return token_count;
	}

	/**
	 * Derives the uncovered-token count from the current token_count, so setQueryTokenCount must
	 * be called first. For example, 5 query tokens and 3 concept tokens give 2, while 3 query
	 * tokens and 5 concept tokens are clamped to 0 rather than -2.
	 */
	public void setConceptTokenCount(int c) {
		con_token_count = c;
		non_con_token_count = token_count - con_token_count;
		if (non_con_token_count < 0) {
			non_con_token_count = 0;
		}
	}

	public int getConceptTokenCount() {
		return con_token_count;
	}

	public int getNonConceptTokenCount() {
		return non_con_token_count;
	}

	public void setFullMatch(boolean b) {
		full_match = b;
	}

	public boolean isFullMatch() {
		return full_match;
	}

	/**
	 * Unique means a full match with exactly one maximal concept. With two or more,
	 * isAmbiguousFullMatch holds instead, and with none, neither holds.
	 */
	public boolean isUniqueFullMatch() {
		return (full_match && max_cons != null && max_cons.size() == 1);
	}

	public boolean isAmbiguousFullMatch() {
		return (full_match && max_cons != null && max_cons.size() > 1);
	}

	/**
	 * Returns the first maximal concept only under a full match, and null when there is no full
	 * match or the list is empty.
	 */
	public MappedHealthConcept getFullMatchConcept() {
		if (full_match && max_cons != null && max_cons.size() > 0) {
			return max_cons.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns the stored list itself under a full match and a new empty list otherwise, so this
	 * accessor does not return null even if max_cons was set to null.
	 */
	public List<MappedHealthConcept> getFullMatchConcepts() {
		if (full_match && max_cons != null) {
			return max_cons;
		} else {
			return new ArrayList<MappedHealthConcept>();
		}
	}

	public void setHealthQuery(boolean b) {
		health = b;
	}

	public boolean isHealthQuery() {
		return health;
	}

	public int getMappedTermCount() {
		return mterms.size();
	}

	public void addMappedTerm(TermOccurrence to) {
		mterms.add(to);
	}

	public List<TermOccurrence> getMappedTerms() {
		return mterms;
	}

	/**
	 * Replaces the list reference, so later calls to addMappedHealthConcepts append to the list
	 * passed in here.
	 */
	public void setMappedHealthConcepts(List<MappedHealthConcept> list) {
		mconcepts = list;
	}

	public void addMappedHealthConcepts(List<MappedHealthConcept> list) {
		mconcepts.addAll(list);
	}

	public List<MappedHealthConcept> getMappedHealthConcepts() {
		return mconcepts;
	}

	/**
	 * Gives one id per mapped concept, in list order; duplicates are kept.
	 */
	public List<String> getImuids() {
		List<String> list = new ArrayList<String>();
		for (MappedHealthConcept hc : mconcepts) {
			list.add(hc.getImuid());
		}
		return list;
	}

	public void setMaxHealthConcepts(List<MappedHealthConcept> cons) {
		max_cons = cons;
	}

	public List<MappedHealthConcept> getMaxHealthConcepts() {
		return max_cons;
	}

	public MappedHealthConcept getMaxHealthConcept() {
		if (max_cons != null && max_cons.size() > 0) {
			return max_cons.get(0);
		} else {
			return null;
		}
	}

	public boolean hasHealthConcept() {
		return (mconcepts.size() > 0);
	}

	/**
	 * True at the first concept flagged as disease or condition, and false for an empty list;
	 * hasDrugConcept works the same way for medications.
	 */
	public boolean hasDiseaseConcept() {
		for (MappedHealthConcept hc : mconcepts) {
			if (hc.isDiseaseAndCondition()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasDrugConcept() {
		for (MappedHealthConcept hc : mconcepts) {
			if (hc.isMedication()) {
				return true;
			}
		}
		return false;
	}

	public void addSpecialMappedConcept(MappedConcept mcon) {
		special_cons.add(mcon);
	}

	public List<MappedConcept> getSpecialMappedConcepts() {
		return special_cons;
	}

	public void setDrMapper(DrMapper drm) {
		drMapper = drm;
	}

	public DrMapper getDrMapper() {
		return drMapper;
	}

	/**
	 * Dumps the term, concept, maximal and special views, one entry per line, followed by the
	 * full-match summary and the DrMapper profile when one is set.
	 */
	public String profile() {
		StringBuffer sb = new StringBuffer();
		sb.append("QUERY: " + query + "; TOKEN: " + token_count + "\n");
		sb.append("PREFILTERRED: " + pre_query + "\n");
		sb.append("NORMALIZED: " + norm_query + "\n");
		sb.append("TERM VIEW:\n");
		for (TermOccurrence to : mterms) {
			sb.append("TERM: " + to.toString() + "\n");
		}
		sb.append("CONCEPT VIEW:\n");
		for (MappedHealthConcept mhc : mconcepts) {
			sb.append("CONCEPT: " + mhc.profile() + "\n");
		}
		for (MappedHealthConcept mhc : max_cons) {
			sb.append("MAX CONCEPT: " + mhc.getName() + "\n");
		}
		for (MappedConcept mc : special_cons) {
			sb.append("SPECIAL CONCEPT: " + mc.toString() + "\n");
		}
		sb.append("FULLMATCH: " + isFullMatch() + ", UNIQUE=" + isUniqueFullMatch() + ", extended-concept-tokens="
				+ con_token_count + "\n");
		if (drMapper != null) {
			sb.append("DRMAPPER: " + drMapper.toProfile() + "\n");
		}
		return sb.toString();
	}

	/**
	 * A shorter dump than profile: it omits the prefiltered query and the term and maximal lists,
	 * and it uses each concept's toString instead of profile.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("QUERY: " + query + "; TOKEN: " + token_count + "; NORMALIZED: " + norm_query + "; FULLMATCH: "
				+ isFullMatch() + ", UNIQUE=" + isUniqueFullMatch() + ", extended-concept-tokens=" + con_token_count
				+ "\n");
		if (mconcepts != null) {
			for (MappedHealthConcept mhc : mconcepts) {
				sb.append("CONCEPT: " + mhc.toString() + "\n");
			}
		}
		if (special_cons != null) {
			for (MappedConcept mc : special_cons) {
				sb.append("SPECIAL CONCEPT: " + mc.toString() + "\n");
			}
		}
		if (drMapper != null) {
			sb.append("DRMAPPER: " + drMapper.toString() + "\n");
		}
		return sb.toString();
	}

	/**
	 * the following all-* fields may differ from non-all fields in some
	 * particular applications.
	 */

	private List<TermOccurrence> allterms = new ArrayList<TermOccurrence>();
	/**
	 * The all-* lists are filled only through addAnyMappedTerm and addAllConcepts, independently
	 * of mterms and mconcepts.
	 */
	private List<MappedHealthConcept> allconcepts = new ArrayList<MappedHealthConcept>();

	public void addAnyMappedTerm(TermOccurrence to) {
		allterms.add(to);
	}

	public List<TermOccurrence> getAllMappedTerms() {
		return allterms;
	}

	public void addAllConcepts(List<MappedHealthConcept> list) {
		allconcepts.addAll(list);
	}

	public List<MappedHealthConcept> getAllConcepts() {
		return allconcepts;
	}

	/**
	 * Dumps the all-* view plus the special concepts. Unlike profile, it writes the DRMAPPER
	 * heading even when no DrMapper is set.
	 */
	public String profileAll() {
		StringBuffer sb = new StringBuffer();
		sb.append("QUERY: ").append(query).append("; TOKEN: ").append(token_count).append("\n");
		sb.append("ALL TERM VIEW:\n");
		for (TermOccurrence to : allterms) {
			sb.append("TERM: ").append(to.toString()).append("\n");
		}
		sb.append("ALL CONCEPT VIEW:\n");
		for (MappedHealthConcept mhc : allconcepts) {
			sb.append("CONCEPT: ").append(mhc.profile()).append("\n");
		}
		sb.append("SPECIAL CONCEPT VIEW:\n");
		for (MappedConcept mc : special_cons) {
			sb.append("CONCEPT: ").append(mc.toString()).append("\n");
		}
		sb.append("DRMAPPER:\n");
		if (drMapper != null) {
			sb.append(drMapper.toProfile());
		}
		return sb.toString();
	}

}
