/*
 * Pairs a query fragment and its token count with a general Concept. setConcept copies the
 * concept's identity fields in, and toString joins all seven values with "|".
 */
package com.selrilin.query;

import com.selrilin.query.kb.Concept;

import java.io.Serializable;

/**
 * maps to the general concept
 */
public class MappedConcept extends Concept implements Serializable {
	static final long serialVersionUID = -1L;

	// original query
	protected String query = "";

	// number of tokens in this special concept
	protected int token_count;

	public MappedConcept(String q, int cnt) {
		query = q;
		token_count = cnt;
	}

	public String getQuery() {
		return query;
	}

	public int getTokenCount() {
		return token_count;
	}

	/**
	 * Copies the values rather than keeping c, so later changes to c do not show here; term takes
	 * c.getName().
	 */
	public void setConcept(Concept c) {
		term = c.getName();
		concept_id = c.getConceptId();
		concept_name = c.getConceptName();
		class_id = c.getClassId();
		class_name = c.getClassName();
	}

	public String toString() {
		return query + "|" + token_count + "|" + term + "|" + concept_id + "|" + concept_name + "|" + class_id + "|"
				+ class_name;
	}
}
