/*
 * Returns, as its disease list, the concepts that the inherited getRelationConcepts gives for
 * 2001.
 */
package com.selrilin.query.kb;

import java.io.Serializable;
import java.util.List;

public class MedicationRelations extends HealthConceptRelations implements Serializable {
	static final long serialVersionUID = -1L;
	
	List<HealthConcept> diseases;
	
	public MedicationRelations(CTNode node) {
		super (node);
	}
	
	public List<HealthConcept> getDiseases() {
		return getRelationConcepts(2001);
	}
	
}
