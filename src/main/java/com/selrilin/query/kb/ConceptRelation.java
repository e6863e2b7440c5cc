/*
 * Serializable record of one relation from a concept to a related concept node. It holds the
 * concept id, the relation id, the related CTNode, three integer ranks that start at 1, and a
 * boolean flag, with plain accessors; getRelId and getRelaId return the same field.
 */
package com.selrilin.query.kb;

import java.io.Serializable;

/**
 * Represents a concept related to a given concept. 
 */

public class ConceptRelation implements Serializable {

  static final long serialVersionUID = -1;

  protected String conceptId;
  /**
   * All three ranks stay 1 unless a setter changes them.
   */
  protected int rank = 1;
  protected int rank_auto1 = 1;
  protected int rank_auto2 = 1;
  protected boolean bnr;
  
  /**
   * relation id
   * */
  private String relaId;
  
  /**
   * related concept for current concept and relId relation.
   * */
  private CTNode relConcept;
  

  /**
   * Get this concept's concept id.
   *
   * @return concept id.
   */
  public String getConceptId() {
    return conceptId;
  }

  public void setConceptId(String id) {
    conceptId = id;
  }
  
  public void setRank(int r) {
    rank = r;
  }

  public int getRank() {
    return rank;
  }

  public void setRankAuto1(int r1) {
    rank_auto1 = r1;
  }

  public int getRankAuto1() {
    return rank_auto1;
  }

  public void setRankAuto2(int r2) {
    rank_auto2 = r2;
  }

  public int getRankAuto2() {
    return rank_auto2;
  }

  public void setBnr(boolean b) {
    bnr = b;
  }

  public boolean getBnr() {
    return bnr;
  }

  public void setRelaId(String rela_id){
    relaId = rela_id;
  }
  
  public String getRelId() {
    return relaId;
  }

  public String getRelaId() { 
    return relaId;
  }
  
  public void setRelatedConcept(CTNode con) {
    relConcept = con;
  }

  public CTNode getRelatedConcept() {
    return relConcept;
  }

  @Override
  public String toString() {
    // Joins the relation id, main rank, related node and flag with '|'; the concept id and the
    // other two ranks are left out.
    return relaId + "|" + rank + "|" + relConcept + "|" + bnr;
  }
}
