/*
 * Pairs a term string with an integer class id, set once in the constructor, and formats the pair
 * for display.
 */
package com.selrilin.query.kb;

/**
 * Represents a concept term, which tightly associated with one concept, 
 * for example, "degrees f", "extravasation". 
 */

public class ConceptTerm {

  private String term;
  private int class_id;

  
  public ConceptTerm(String t, int id) {
    term = t;
    class_id = id;
  }
  
  public String getTermString() {
    return term;
  }
  
  public int getClassId() {
    return class_id;
  }
  
  public boolean equals(ConceptTerm ct) {
    // True only when both term strings and class ids match; false for a null argument or when this
    // term is null.
    if (ct != null && term != null
        && term.equals(ct.getTermString()) 
        && class_id == ct.getClassId() )
      return true;
    return false;
  }
  
  public String getProfile(String eof, boolean detail) {
    StringBuffer sb = new StringBuffer();
    // class_id indexes CTRelation.CLASS_NAMES, so it must lie within that array.
    sb.append("term=" + term + ", class=" + class_id 
        + "|" + CTRelation.CLASS_NAMES[class_id] + eof);
    
    return sb.toString();
  }
  
  @Override
  public String toString() {
    return term + "|" + class_id;
  }
}
