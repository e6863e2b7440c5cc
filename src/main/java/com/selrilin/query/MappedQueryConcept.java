/*
 * Binds a query fragment to one taxonomy node and fills the inherited name, semantic-type, class
 * id and class name from it. It can also carry a list of alternative nodes for an ambiguous match.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.CTRelation;
import com.selrilin.query.kb.ConceptTaxon;

import java.util.List;

/**
 * a query mapped to a concept, with optional ambiguous alternatives
 */
public class MappedQueryConcept extends MappedQuery {

	// a concept
	private CTNode concept;

	// a list of ambiguous concepts
	private List<CTNode> concepts;

	public MappedQueryConcept(String q, int i, CTNode c) {
		query = q;
		token_count = i;
		concept = c;
		init(c);
	}

	public MappedQueryConcept(String q, CTNode c) {
		query = q;
		concept = c;
		init(c);
	}

	/**
	 * A null node leaves the inherited defaults: empty strings and class id 0. A non-null node's
	 * class id must be a valid index into CTRelation.CLASS_NAMES.
	 */
	private void init(CTNode c) {
		if (concept != null) {
			name = concept.getConceptName();
			sty_name = ConceptTaxon.getSemanticTypeNames(concept.getSemanticTypes()).toString();
			cla_id = concept.getClassId();
			cla_name = CTRelation.CLASS_NAMES[cla_id];
		}
	}

	public CTNode getConcept() {
		return concept;
	}

	public void setAmbiguousConcepts(List<CTNode> l) {
		concepts = l;
	}

	public List<CTNode> getAmbiguousConcepts() {
		return concepts;
	}

}
