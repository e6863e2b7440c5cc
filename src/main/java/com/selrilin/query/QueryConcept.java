/*
 * Collects the mapped terms found for one subquery and keeps three views of them: every term with
 * a concept, a deduplicated list of terms not covered by an earlier kept term, and the term with
 * the largest extended token count. Terms arrive through addMappedConcepts or addMappedTerm.
 * Arrival order decides which terms enter the longer list and which term wins ties. The string
 * builders render either list with each concept's profile.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.mapping.MappedTerm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * QueryConcept holds mapped concepts for a subquery.
 */
public class QueryConcept
{
  private String query;
  private String[] tokens;
  private boolean hasHomonym; //has at least one ambiguous term
  /**
   * Term strings already seen, so a term repeated with other concepts reaches all_terms every time
   * but longer_terms only once.
   */
  private HashSet<String> msubqueries = new HashSet<String>();
  private List<MappedTerm> all_terms = new ArrayList<MappedTerm>();
  private List<MappedTerm> longer_terms = new ArrayList<MappedTerm>();
  private MappedTerm max_term;
  private boolean max_term_fullmatch;

  private Set<String> neg_terms = new HashSet<String>();
  private Set<String> pos_terms = new HashSet<String>();

  public QueryConcept(String query)
  {
    this.query = query;
  }

  public QueryConcept(String query, String[] tokens)
  {
    this.query = query;
    this.tokens = tokens;
  }

  public QueryConcept(String[] tokens)
  {
    this.tokens = tokens;
    // Each token is followed by a space, so ["flu","shot"] gives "flu shot " with a trailing
    // space.
    this.query = toQueryString(this.tokens);
  }

  public String getQueryString(){
    return this.query;
  }

  public void setTokens(String[] tokens){
    this.tokens = tokens;
  }

  public int getTokenCount()
  {
    if (this.tokens != null)
      return this.tokens.length;

    return 0;
  }

  public void setHasHomonym(boolean b)
  {
    this.hasHomonym = b;
  }

  public boolean hasHomonym()
  {
    return this.hasHomonym;
  }

  private String toQueryString(String[] tokens)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < tokens.length; i++)
    {
      sb.append(tokens[i]+" ");
    }
    return sb.toString();
  }

  public void addMappedConcepts(String term, int tcount, String normTerm,
      List<CTNode> conList)
  {
    if (term != null)
    {
      MappedTerm mt = new MappedTerm(term);
      mt.setTokenCount(tcount);
      mt.setNormalizedTerm(normTerm);
      mt.setConcepts(conList);

      addMappedTerm(mt);
    }
  }

  public void addMappedTerm(MappedTerm mt)
  {
    if( mt.hasConcept() || mt.hasSpecialConept() ){
      all_terms.add(mt);
      String term = mt.getTerm();
      if (!msubqueries.contains(term))
      {
        // Only the first arrival of a term string is considered, and it is kept unless an already
        // kept term holds all its words. Adding "breast cancer" before "cancer" keeps only the
        // first, while the reverse order keeps both.
        if ( !isSmallerTerm(this.longer_terms, term) ){
          this.longer_terms.add(mt);
        }
        msubqueries.add(term);
      }

      // Strictly greater wins, so among equal extended counts the earliest term stays the longest.
      if (max_term == null || mt.getExtendedTokenCount() > max_term.getExtendedTokenCount()){
        max_term = mt;
        if (tokens != null && mt.getExtendedTokenCount() == tokens.length)
          max_term_fullmatch = true;
      }
    }
  }

  //check if all tokens in the term are in other terms ...
  private boolean isSmallerTerm(List<MappedTerm> terms, String term){
    // Word order and repeats are ignored: a kept "breast cancer" covers both "cancer" and "cancer
    // breast".
    for ( int i=0; i < terms.size(); i++ ){
      MappedTerm qt = terms.get(i);
      String qterm = qt.getTerm();
      Set<String> qterms = new HashSet<String>( Arrays.asList( qterm.split("\\s+")) );
      String[] tokens = term.split("\\s+");
      boolean noted = true;
      for ( String token: tokens ){
        if ( !qterms.contains(token) ){
          noted = false; break;
        }
      }
      if ( noted ) return true;
    }
    return  false;
  }

  public List<MappedTerm> getAllConceptTerms()
  {
    return all_terms;
  }

  public List<MappedTerm> getLongerConceptTerms()
  {
    return longer_terms;
  }

  public MappedTerm getLongestConceptTerm()
  {
    return max_term;
  }

  public boolean isLongestConceptTermFullMatch()
  {
    return max_term_fullmatch;
  }

  public String getLongerConceptTermsAsString(String eof, boolean uidIncluded)
  {
    return getTermsAsString(longer_terms, eof, uidIncluded);
  }

  public String getAllConceptTermsAsString(String eof, boolean uidIncluded)
  {
    return getTermsAsString(all_terms, eof, uidIncluded);
  }

  private String getTermsAsString(List<MappedTerm> list, String eof, boolean uidIncluded)
  {
    StringBuffer sb = new StringBuffer();

    for (MappedTerm term : list)
    {
      List<CTNode> nodeList = term.getConcepts();
      for (CTNode node : nodeList)
      {
        // The separator goes only between entries, with one entry per concept node, so a term with
        // two concepts appears twice and a term with no concepts adds nothing.
        if (sb.length() == 0)
          sb.append("["+term.getTerm()+"=>"+term.getNormalizedTerm()+"] ");
        else
          sb.append(eof+"["+term.getTerm()+"=>"+term.getNormalizedTerm()+"] ");
        sb.append(node.getProfile(eof,uidIncluded));
      }
    }

    return sb.toString();
  }
  
  
  public void addNegativeTerm( String term ){
    neg_terms.add(term);
  }
  
  public Set<String> getNegativeTerms(){
    return neg_terms;
  }
  
  public void addPositiveTerm( String term ){
    pos_terms.add(term);
  }
  
  public Set<String> getPositiveTerms(){
    return pos_terms;
  }
  

  @Override
  public String toString()
  {
    // No separator is placed between the token count and the first bracketed term, and terms are
    // joined by newlines without ids.
    return query+"|"+getTokenCount()+getLongerConceptTermsAsString("\n", false);
  }
}
