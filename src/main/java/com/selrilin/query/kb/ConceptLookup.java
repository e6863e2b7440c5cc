/*
 * Maps query strings to concept nodes using four shared singletons fetched in the constructor: the
 * special-term cache, the synonym map, the linker map and the concept taxonomy. A medical lookup
 * runs in two steps. A synonym map turns the string into a list of concept ids, then the taxonomy
 * turns each id into a CTNode, and ids with no node are skipped. findMedicalConcept and
 * getTopPriorityConcept reduce the candidates to one node with the lowest class priority value.
 * findMedicalConcepts and findMedicalConceptsForLinker instead fill a MappedTerm with the
 * normalized string and every matching node. main calls KBManager.init() before it builds a
 * lookup.
 */
package com.selrilin.query.kb;

import com.selrilin.query.mapping.MappedTerm;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Lookup the 'best' concept for the given string.
 */

public class ConceptLookup {
  
  private static final Logger LOGGER = Logger.getLogger(ConceptLookup.class);

  private ConceptTaxon taxon = null;
  private ConceptTerms terms = null;
  private SynonymConceptMap synmap = null;
  private LinkerConceptMap lcmap = null;
  
  public ConceptLookup() {
    // ConceptTerms.getInstance loads its term files on its first call, so the first ConceptLookup
    // built in a process pays that loading cost; later instances share the same caches.
    taxon = ConceptTaxon.getInstance();
    terms = ConceptTerms.getInstance();
    synmap = SynonymConceptMap.getInstance();
    lcmap = LinkerConceptMap.getInstance();
  }
  
  /**
   * find special terms
   */
  public Concept findSpecialConceptTerm(String query) {
    // ConceptTerms normalizes the query before the map lookup, and returns null for a null query,
    // an unknown name or a failed normalization.
    return terms.getConcept(query);
  }
  
  public Concept findMedicalClassTerm(String query) {
    return terms.getMedicalClassConcept(query);    
  }
  
  /**
   * find the 'best' (highest priority) medical concept for the given string. 
   */
  public CTNode findMedicalConcept(String query) {
    CTNode nod = null;
    // The raw query goes straight to the synonym map; a null id list makes the method return null.
    List <String> list = synmap.getConcepts(query);
    if (list != null) {
      if (list.size() == 1) {
        String id = (String) list.get(0);
        // With a single id the result is that id's node, or null when the taxonomy has no node for
        // it.
        nod = taxon.getConceptNode(id);
      }
      else {
        CTNode tmp = null;
        for (String id : list) {
          tmp = taxon.getConceptNode(id);
          // A null node is skipped until the first real node is found, which then becomes the
          // candidate.
          if (nod == null) nod = tmp;
          else {
            if (tmp != null) {
              // A lower priority value wins, and on a tie the earlier node stays; for example,
              // class priorities 3, 1, 1 select the second node.
              if (CTRelation.getClassPriority(tmp.getClassId()) 
                  < CTRelation.getClassPriority(nod.getClassId())) {
                nod = tmp;
              }
            }
          }
        }
      }
    }
    return nod;
  }
  
  public CTNode getTopPriorityConcept(List<CTNode> list) {
    CTNode top = null;
    // A null or empty list returns null; otherwise the first element is the starting candidate and
    // later null entries are ignored.
    if (list != null && list.size() > 0) {
      top = list.get(0);
      
      CTNode tmp = null;
      for (int i=1; i<list.size(); i++) {
        tmp = list.get(i);
        if (tmp != null) {
          if (CTRelation.getClassPriority(tmp.getClassId()) 
              < CTRelation.getClassPriority(top.getClassId())) {
            top = tmp;
          }
        }
      }
    }
    return top;
  }
  
  /**
   * Find all medical concepts for the given string. 
   */
  public MappedTerm findMedicalConcepts(String query) throws Exception {
    MappedTerm mt = new MappedTerm(query);
  
    ConceptAnalyzer analyzer = synmap.getAnalyzer();
    // normalize string
    String norm = analyzer.normalizeString(analyzer.prefilter(query));
    mt.setNormalizedTerm(norm);
    
    List <String> idlist = synmap.getConceptsForNormalizedSynonym(norm);
    List <CTNode> l = new ArrayList<CTNode>();
    CTNode nod = null;
    if (idlist != null) {
      for (String id : idlist) {
        nod  = taxon.getConceptNode(id);
        // Ids without a taxonomy node are dropped, so the concept list may be empty but is never
        // null.
        if (nod != null) l.add(nod);
      }
    }
    mt.setConcepts(l);
    return mt;
  }

  public List<String> findMedicalConceptImuids(String query) throws Exception {
    List <String> l = new ArrayList<String>();
    // The ids are copied into a new list, so callers get an empty list instead of null and can
    // change it without affecting the map's list.
    List <String> idlist = synmap.getConcepts(query);
    if (idlist != null) {
      for (String id : idlist) l.add(id);
    }
    return l;
  }
  
  /**
   * Find medical concepts for a string that has been prefiltered
   */
  public void findMedicalConceptsForLinker(MappedTerm mt, String filtered_query) throws Exception {
    // normalize string
    String norm = lcmap.getNormalizedSynonym(filtered_query);
    mt.setNormalizedTerm(norm);
    
    // The caller passes an already prefiltered string, and the linker map normalizes it; results
    // go into the given MappedTerm, and nothing is returned.
    List <String> idList = lcmap.getConceptsForNormalizedSynonym(norm);
    List <CTNode> l = new ArrayList<CTNode>();
    
    if (idList != null) {
      for (String id : idList) {
        CTNode nod = taxon.getConceptNode(id);
        if (nod != null) l.add(nod);
      }
    }
    mt.setConcepts(l);
  }

  
  public static void main(String[] args) {
    
    try {
      KBManager.init();
      ConceptLookup cl = new ConceptLookup();
      // Prints the full match list and the single highest-priority node for each sample query, so
      // the two lookups can be compared.
      System.out.println(cl.findMedicalConcepts("graves disease"));
      System.out.println((cl.findMedicalConcept("graves disease")));

      System.out.println(cl.findMedicalConcepts("crohn's disease"));
      System.out.println((cl.findMedicalConcept("crohn's disease")));

      System.out.println(cl.findMedicalConcepts("bipolar"));
      System.out.println((cl.findMedicalConcept("bipolar")));

      System.out.println(cl.findMedicalConcepts("menopause"));
      System.out.println((cl.findMedicalConcept("menopause")));

    } 
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
