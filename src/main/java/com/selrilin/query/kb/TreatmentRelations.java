/*
 * Relation view for treatment concepts; getDiseases returns the relation concepts fetched under
 * code 2001.
 */
package com.selrilin.query.kb;

import java.io.Serializable;
import java.util.List;

public class TreatmentRelations extends HealthConceptRelations implements
		Serializable {

	static final long serialVersionUID = -1;

	List<HealthConcept> diseases;

	public TreatmentRelations(CTNode node) {
		super(node);
	}

	/**
	 * @return the diseases
	 */
	public List<HealthConcept> getDiseases() {
		return getRelationConcepts(2001);
	}

}
