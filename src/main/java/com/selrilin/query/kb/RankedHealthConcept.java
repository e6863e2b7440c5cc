/*
 * Pairs a HealthConcept with a Float ranking score. Every overridden accessor and setter forwards
 * to the wrapped concept, so setRelations changes that shared concept rather than this wrapper,
 * and getRank returns the score that RankedHealthConceptComparator sorts on.
 */
package com.selrilin.query.kb;

import java.util.List;

public class RankedHealthConcept extends HealthConcept {

	static final long serialVersionUID = -1L;

	//health concept
	private HealthConcept concept;

	//ranking score
	private Float rank;

	/**
	 * Both arguments are stored as given; the wrapper and any other holder of the same concept see
	 * the same relations.
	 */
	public RankedHealthConcept(HealthConcept concept, Float rank) {

		this.concept = concept;
		this.rank = rank;
	}
	
	@Override
	public String getImuid() {
		return concept.getImuid();
	}

	@Override
	public List<String> getSemanticTypeCodes() {
		return concept.getSemanticTypeCodes();
	}

	@Override
	public List<String> getSemanticTypeNames() {
		return concept.getSemanticTypeNames();
	}

	@Override
	public String getName() {
		return concept.getName();
	}

	@Override
	public boolean isDiseaseAndCondition() {
		return concept.isDiseaseAndCondition();
	}

	@Override
	public boolean isSymptom() {
		return concept.isSymptom();
	}

	@Override
	public boolean isDiagnosis() {
		return concept.isDiagnosis();
	}

	@Override
	public boolean isTreatmentProcedure() {
		return concept.isTreatmentProcedure();
	}

	@Override
	public boolean isMedication() {
		return concept.isMedication();
	}

	@Override
	public boolean isPhysicianSpecialty() {
		return concept.isPhysicianSpecialty();
	}

	@Override
	public HealthConceptRelations getRelations() {
		return concept.getRelations();
	}

	@Override
	public void setRelations(HealthConceptRelations r) {
		concept.setRelations(r);
	}

	@Override
	@Deprecated
	public void setRelations(CTNode node) {
		concept.setRelations(node);
	}

	@Override
	@Deprecated
	public void setRelations() {
		concept.setRelations();
	}

	@Override
	public String toString() {
		return concept.toString();
	}

	/**
	 * May be null if the constructor got null; the comparator needs a non-null rank.
	 */
	public Float getRank() {
		return rank;
	}
}
