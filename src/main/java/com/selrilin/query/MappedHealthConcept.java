/*
 * Extends a health concept with the query text, token count and normalized query it was matched
 * from. One constructor delegates to HealthConcept(CTNode), while the other copies an existing
 * HealthConcept field by field. toString puts the three query fields in front of the parent's
 * text.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.HealthConcept;

import java.io.Serializable;

/**
 * maps to the health concept
 */
public class MappedHealthConcept extends HealthConcept implements Serializable {
	static final long serialVersionUID = -1L;

	// original query
	protected String query = "";

	// number of tokens in this concept
	protected int token_count;

	// normalized query
	protected String norm_query = "";

	public MappedHealthConcept(String q, int count, CTNode node) {
		super(node);
		query = q;
		token_count = count;
	}

	/**
	 * Nothing is passed to super here, so the parent's no-argument constructor runs first and each
	 * field below must be copied explicitly.
	 */
	public MappedHealthConcept(String q, int count, HealthConcept hcon) {
		query = q;
		token_count = count;
		class_id = hcon.getClassId();
		class_name = hcon.getClassName();
		concept_id = hcon.getImuid();
		rep_map = hcon.getRepMap();
		sty_codes = hcon.getSemanticTypeCodes();
		isComposite = hcon.isComposite();
		componentIds = hcon.getComponentConceptIds();
		// taxonomy
		taxon_id = hcon.getTaxonomyId();
		domain_id_set = hcon.getDomains();
		rels = hcon.getRelations();
		isHealth = hcon.isHealthRelated();
		gCount = hcon.getGoogleCount();
		medSpeaking = hcon.getMedSpeaking();
		xcodeMap = hcon.getExternalCodeMap();
	}

	public String getQuery() {
		return query;
	}

	public int getTokenCount() {
		return token_count;
	}

	public void setNormalizedQuery(String norm) {
		norm_query = norm;
	}

	public String getNormalizedQuery() {
		return norm_query;
	}

	public String toString() {
		return query + "|" + norm_query + "|" + token_count + "|" + super.toString();
	}

	public String profile() {
		return super.profile();
	}

	/**
	 * excludes concepts in domain 80 from the health taxonomy statistics
	 */
	public boolean isConceptExcludedFromHealthStat() {
		return isDomain(80);
	}
}
