/*
 * Binds a query fragment to a concept term and takes the name and class from it; the semantic-type
 * name stays empty.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTRelation;
import com.selrilin.query.kb.ConceptTerm;

public class MappedQueryTerm extends MappedQuery {

	private ConceptTerm term;

	public MappedQueryTerm(String q, int i, ConceptTerm t) {
		query = q;
		token_count = i;
		term = t;
		init(t);
	}

	public MappedQueryTerm(String q, ConceptTerm t) {
		query = q;
		term = t;
		init(t);
	}

	/**
	 * A null term leaves the defaults; otherwise the term's class id must index
	 * CTRelation.CLASS_NAMES.
	 */
	public void init(ConceptTerm t) {
		if (t != null) {
			name = t.getTermString();
			cla_id = t.getClassId();
			cla_name = CTRelation.CLASS_NAMES[cla_id];
		}
	}

	public ConceptTerm getTerm() {
		return term;
	}
}
