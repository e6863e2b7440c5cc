package com.selrilin.query.kb;

/**
 * Preprocess query strings for ConceptLookup for exact comparison. 
 */

public class ConceptLookupAnalyzer {

  public ConceptAnalyzer ca = new ConceptAnalyzer();
  
  public ConceptLookupAnalyzer() {
    // Stemming makes inflected forms normalize to the same key for exact matching.
    ca.enableStem(true);
  }
  
  /**
   * Normalize the given query string.
   */
  public String normalizeString(String str) throws Exception {
    // The second argument to normalizeString is passed as true on every call from here.
    return ca.normalizeString(ca.prefilter(str), true);
  }
}
