package com.selrilin.query.kb;

import java.io.Serializable;
import java.util.List;

/**
 *  represents symptom and its relations.
 */
public class SymptomRelations  extends HealthConceptRelations implements Serializable {

	static final long serialVersionUID = -1L;

	//each sign is associated with these kinds of related nodes
	List<HealthConcept> diseases;

	/**
	 * The disease list is read from the node's relations on each call rather than from the
	 * diseases field.
	 */
	public SymptomRelations(CTNode node) {
		super(node);
	}

	/**
	 * @return the diseases
	 */
	public List<HealthConcept> getDiseases() {
		// Relation type 2001 links a symptom to its diseases.
		return getRelationConcepts(2001);
	}

}
