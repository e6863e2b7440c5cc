/*
 * Gives named access to the related concepts of one disease node, built on HealthConceptRelations.
 * Each accessor passes one fixed relationship id to getRelationConcepts and returns that list, so
 * adding a relation type means adding a method with its id.
 */
package com.selrilin.query.kb;

import java.io.Serializable;
import java.util.List;

/**
 * Relation accessors for a disease concept; the numbers are relationship ids.
 */

public class DiseaseRelations extends HealthConceptRelations implements Serializable {
  
  static final long serialVersionUID = -1;

  /**
   * The node goes straight to the HealthConceptRelations constructor; this class keeps no state of
   * its own.
   */
  public DiseaseRelations(CTNode node) {
    super(node);
  }
  
  public List <HealthConcept> getCauses() {
    return getRelationConcepts(9);
  }
  
  public List <HealthConcept> getRiskFactors() {
    return getRelationConcepts(10);
  }
  
  public List <HealthConcept> getSymptoms() {
    return getRelationConcepts(3);
  }
  
  public List <HealthConcept> getComplications() {
    return getRelationConcepts(11);
  }
  
  public List <HealthConcept> getDiagnosis() {
    return getRelationConcepts(4);
  }
  
  public List <HealthConcept> getTreatments() {
    return getRelationConcepts(5);
  }
  
  public List <HealthConcept> getMedications() {
    return getRelationConcepts(6);
  }

  public List <HealthConcept> getPhysicianSpecilties() {
    return getRelationConcepts(8);
  }

  public List <HealthConcept> getPreventions() {
    return getRelationConcepts(12);
  }

  public List <HealthConcept> getSupplements() {
    return getRelationConcepts(17);
  }

  public List <HealthConcept> getAlternativeProcedures() {
    return getRelationConcepts(18);
  }

  public List <HealthConcept> getDiets() {
    return getRelationConcepts(19);
  }

}
