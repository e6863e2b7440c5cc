/*
 * Turns a raw query into health-concept mappings and the summary flags derived from them. Each
 * mapping call resets all state, prefilters the query, splits it on "or", and decomposes every
 * piece into a QueryConcept with regular and special concepts. It then normalizes the query and
 * runs the token-count, full-match and health-query checks, each of which uses results of the
 * earlier ones. The outcome is packed into a HealthConceptMapper by the static converters, which
 * turn MappedTerm objects into health concepts, special concepts and term occurrences. Several
 * getters read that mapper and so need a completed mapping.
 */
package com.selrilin.query;

import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.Concept;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.HealthConceptRelations;
import com.selrilin.query.kb.SynonymConceptMap;
import com.selrilin.query.kb.TermManager;
import com.selrilin.query.kb.partner.PartnerTaxonMgr;
import com.selrilin.query.mapping.IndexerQueryDecomposer;
import com.selrilin.query.mapping.MappedTerm;
import com.selrilin.query.mapping.QueryDecomposer;
import com.selrilin.query.mapping.TermOccurrence;
import com.selrilin.util.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 *  QueryConceptMapper maps a query to health concepts.
 */
public class QueryConceptMapper {

  private static final Logger LOGGER = Logger.getLogger(QueryConceptMapper.class);
  /**
   * Case-sensitive and needs whitespace on both sides, so "flu or cold" splits into "flu" and
   * "cold" while "flu/or cold" stays whole.
   */
  public static Pattern or_pattern = Pattern.compile("\\s+or\\s+");

  protected String query;
  protected String pref_query;
  protected String norm_query;
  protected int normTokenCount = 0;  // meaningfulTokenCount
  /**
   * Sum of extended token counts of the non-qualifier longer terms across all subqueries.
   */
  protected int conceptTokenCount = 0;
  protected ConceptAnalyzer analyzer;
  protected QueryDecomposer decom;

  protected static int DB_ALL = 1;
  protected static int DB_HEALTH = 2;

  /**
   * One QueryConcept per or-separated piece, in query order; special_qconcepts holds the
   * special-concept result of the same piece at the same index.
   */
  protected List<QueryConcept> qconcepts = new ArrayList<QueryConcept>();
  protected QueryConcept max_qc;
  protected boolean full_match;
  protected boolean health_query;
  /**
   * Static, so it is shared by every instance and each language-ID constructor overwrites it with
   * the configured percentage; the partner constructor leaves whatever value is current.
   */
  protected static double threshold = Double.valueOf(50);

  protected HealthConceptMapper lightMapper;
  /**
   * Also static, so the most recently constructed mapper sets it for all instances.
   */
  protected static boolean return_syns = false;
  protected List<QueryConcept> special_qconcepts = new ArrayList<QueryConcept>();

  /**
   * constructs a query concept mapper with given language ID
   * @param lng_id language ID
   */
  public QueryConceptMapper(int lng_id) {
    this.analyzer = AnalyzerHelper.createQueryConceptAnalyzer(lng_id);
    Config qconf = Config.getConfig("qe");
    this.decom = new QueryDecomposer(this.analyzer, ConceptTaxon.getInstance(), SynonymConceptMap.getInstance());
    this.decom.setLngId(lng_id);
    this.decom.setMaxTokenCount(this.analyzer.getMaxTokenCount());
    // max_depth and max_hop are optional and keep the decomposer's own defaults when absent; a
    // non-numeric value makes the constructor throw NumberFormatException.
    String sdepth = qconf.getValue("max_depth");
    if (sdepth != null) {
      this.decom.setMaxDepth(Integer.parseInt(sdepth));
    }
    String shop = qconf.getValue("max_hop");
    if (shop != null) {
      this.decom.setMaxHop(Integer.parseInt(shop));
    }
    this.return_syns = qconf.getValueAsBoolean("return_concept_synset", false);
    this.decom.setReturnSynonymSet(return_syns);
    // health_query_threshold has no default here: a missing key makes Double.parseDouble throw, so
    // construction fails.
    this.threshold = Double.parseDouble(qconf.getValue("health_query_threshold"));
  }

  /**
   * constructs a query concept mapper with the default language ID
   */
  public QueryConceptMapper() {
    this(1);
  }

  /**
   * constructs a query concept mapper with partner-specific taxonomy
   * @param partner the name of the partner
   */
  public QueryConceptMapper(String partner) {
    // Unlike the language-ID constructor, this one sets no language ID on the decomposer and does
    // not read the threshold.
    this.analyzer = AnalyzerHelper.createQueryConceptAnalyzer();
    Config qconf = Config.getConfig("qe");
    this.decom = new QueryDecomposer(this.analyzer,
      PartnerTaxonMgr.getInstance().getPartnerTaxon(partner),
      PartnerTaxonMgr.getInstance().getPartnerSynMap(partner));
    this.decom.setMaxTokenCount(this.analyzer.getMaxTokenCount());
    String sdepth = qconf.getValue("max_depth");
    if (sdepth != null) {
      this.decom.setMaxDepth(Integer.parseInt(sdepth));
    }
    String shop = qconf.getValue("max_hop");
    if (shop != null) {
      this.decom.setMaxHop(Integer.parseInt(shop));
    }
    this.return_syns = qconf.getValueAsBoolean("return_concept_synset", false);
    this.decom.setReturnSynonymSet(return_syns);
   
  }

  /**
   * maps a query to multiple concepts
   * @param q query
   */
  public void mapQuery(String q) {
    query = q;
    mapConcepts(DB_ALL, true);
  }

  /**
   * maps a query to the health taxonomy
   * @param q query
   */
  public void mapQueryToHealthTaxonomy(String q) {
    query = q;
    mapConcepts(DB_HEALTH, true);
  }

  /**
   * maps a query to the health taxonomy; the partner is not used
   * @param query query
   * @param partner_id partner name
   */
  public void mapQueryToHealthTaxonomy(String query, String partner_id) {
    this.query = query;
    mapConcepts(DB_HEALTH, true);
  }
  
  /**
   * Passes allowPartialMatch false, which requires decom to be an IndexerQueryDecomposer.
   */
  public void mapQueryToHealthTaxonomyExactly( String query){
    this.query = query;
    this.mapConcepts(DB_HEALTH, false);
  }

  /**
   * @return query string being mapped
   */
  public String getQuery() {
    return this.query;
  }

  /**
   * @return count of tokens in the normalized query
   */
  public int getMeaningfulTokenCount() {
    return this.normTokenCount;
  }

  /**
   * computes the token count of the normalized query.
   */
  public void checkMeaningfulTokenCount() {
    if (this.norm_query != null) {
      // Example: the normalized query "breast cancer treatment" splits into 3 tokens.
      this.normTokenCount = ConceptAnalyzer.space_pattern.split(this.norm_query).length;
    }
  }

  /**
   * @return the count of tokens matched to concepts
   */
  public int getConceptTokenCount()
  {
    return conceptTokenCount;
  }

  /**
   * computes tokens that are matched to concepts
   */
  public void checkConceptTokenCount()
  {
    // Adds onto the current total, so it relies on mapConcepts having zeroed conceptTokenCount;
    // calling it twice without that reset doubles the count.
    for (QueryConcept qc: qconcepts)
    {
      List<MappedTerm> longer_terms = qc.getLongerConceptTerms();
      for ( MappedTerm mt: longer_terms ){
        String term = mt.getNormalizedTerm();
        if (!TermManager.get().hasNormQualifier(term))
          conceptTokenCount += mt.getExtendedTokenCount();
      }
    }
  }

  /**
   * checks if the query full concept-matched or not
   */
  public void checkFullMatch()
  {
    // count exluding qualifiers if it's a qualifier-concept
    Set<String> idSet = new HashSet<String>();
    int ccount = 0;
    for (QueryConcept qc: qconcepts)
    {
      List<MappedTerm> longer_terms = qc.getLongerConceptTerms();
      for ( MappedTerm mt: longer_terms ){
        CTNode con = mt.getPrimaryConcept();
        if ( con != null ){
          // Qualifier terms are skipped only when the query has more than one token, so a one-word
          // qualifier query can still count toward a full match.
          if (normTokenCount > 1 && TermManager.get().hasNormQualifier(mt.getNormalizedTerm()))
            continue;
          idSet.add(con.getConceptID());
          // A second distinct primary concept ID ends the check with full_match still false;
          // repeated terms of the same concept add their token counts.
          if ( idSet.size() > 1 ) return; //muliple concepts
          ccount += mt.getExtendedTokenCount();
        }
      }
    }
    // Example: "breast cancer" mapped to one concept covering 2 tokens, with normTokenCount 2,
    // gives 2 >= 2, a full match.
    if (ccount >= normTokenCount){
      this.full_match = true;
    }
  }

  /**
   * whether the query is a health related one
   * @return boolean
   */
  public boolean isHealthQuery() {
    return this.health_query;
  }

  /**
   * whether the query fully mapped to health concepts
   * @return fullmatch
   */
  public boolean isFullMatch() {
    return this.full_match;
  }

  /**
   * returns mapped concepts
   * @return list of health concepts
   */
  public List<MappedHealthConcept> getAllHealthConcepts() {
    // Built from all terms, not only the longer ones, so a concept may appear once per occurrence;
    // it does not use lightMapper and returns an empty list before any mapping.
    List<MappedHealthConcept> cons = new ArrayList<MappedHealthConcept>();
    for (QueryConcept qc: this.qconcepts) {
      List<MappedTerm> all_terms = qc.getAllConceptTerms();
      for (MappedTerm mterm: all_terms) {
        List<MappedHealthConcept> mcons = convertMappedTermToMappedHealthConcepts(mterm);
        cons.addAll(mcons);
      }
    }
    return cons;
  }

  /**
   * return the longer concept mterm
   * @return health concept
   */
  public List<MappedHealthConcept> getLongerHealthConcepts() {
    // lightMapper is null before any mapping and after a null or prefiltered-empty query, so this
    // method and getMaxHealthConcepts need a completed mapping.
    return lightMapper.getMappedHealthConcepts();
  }

  public MappedHealthConcept getFirstHealthConcept() {
    return getMaxHealthConcept();
  }

  public MappedHealthConcept getMaxHealthConcept() {
    List<MappedHealthConcept> mhcs = getMaxHealthConcepts();
    if ( mhcs.size() > 0 ) return mhcs.get(0);
    return null;
  }

  public List<MappedHealthConcept> getMaxHealthConcepts() {
    return lightMapper.getMaxHealthConcepts();
  }

  public HealthConceptMapper getHealthConceptMapper() {
    return this.lightMapper;
  }


  public QueryConcept getMaxSubqueryConcept() {
    return this.max_qc;
  }

  public List<QueryConcept> getQueryConcepts() {
    return this.qconcepts;
  }

  /**
   * State is reset before the null check, so a null or fully prefiltered-away query leaves empty
   * results rather than those of the previous query; lightMapper is then null, as on a new
   * instance.
   */
  private void mapConcepts(int db, boolean allowPartialMatch) {
    this.qconcepts = new ArrayList<QueryConcept>();
    this.special_qconcepts = new ArrayList<QueryConcept>();
    this.conceptTokenCount = 0;
    this.full_match = false;
    this.health_query = false;
    this.pref_query = null;
    this.norm_query = null;
    this.normTokenCount = 0;
    this.max_qc = null;
    this.lightMapper = null;
    if (this.query == null) {
      return;
    }

    try {
      this.pref_query = this.analyzer.prefilter(this.query);
      // An empty prefiltered query leaves every result at its reset value.
      if (this.pref_query.length() > 0) {
        //dealing with or
        String[] querys = or_pattern.split(pref_query);
        for (int i = 0; i < querys.length; i++) {
          QueryConcept qconcept = null;
          if ( allowPartialMatch )
            qconcept = this.decom.mapHealthConcepts(querys[i]);
          else{
            assert this.decom instanceof IndexerQueryDecomposer;
            // With assertions disabled, any other decomposer fails at this cast instead. The
            // ClassCastException is caught below and logged, and only the pieces mapped so far
            // remain.
            qconcept = ((IndexerQueryDecomposer)this.decom).mapHealthConceptsExactly(querys[i]);
          }  
          
          this.qconcepts.add(qconcept);

          // Special concepts are looked up for the same piece in both partial and exact mode.
          QueryConcept sqc = decom.mapSpecialConcepts(querys[i]);
          special_qconcepts.add(sqc);
        }
        // The whole prefiltered query is normalized rather than the separate pieces, so token
        // counts and term offsets are measured over the whole query.
        this.norm_query = this.analyzer.normalizeString(pref_query, false);
        this.max_qc = findMaxQueryConcept(qconcepts);

        // Order matters: the meaningful count feeds the full-match and health checks, the concept
        // count feeds the health check, and the light mapper copies all results.
        checkMeaningfulTokenCount();
        checkConceptTokenCount();
        checkFullMatch();
        checkHealthQuery();

        this.lightMapper = createLightWeightMapper();
      }
    }
    catch (Exception e) {
      LOGGER.error("error in mapping query concept: "+e, e);
    }
  }

  protected QueryConcept findMaxQueryConcept(List<QueryConcept> cons) {
    //finds the max query concept
    QueryConcept max = null;
    try {
      int num = cons.size();
      for (int i = 0; i < num; i++) {
        QueryConcept qc = cons.get(i);
        // Subqueries with no mapped term are skipped. Strictly greater wins, so on a tie the
        // earlier subquery is kept, and null is returned when none mapped.
        if (qc.getLongestConceptTerm() != null) {
          if (max == null) max = qc;
          else if (qc.getLongestConceptTerm().getExtendedTokenCount() > max.getLongestConceptTerm().getExtendedTokenCount()) {
            max = qc;
          }
        }
      }
    }
    catch (Exception e) {
      LOGGER.error("error in finding max query concept; " + e, e);
    }
    return max;
  }

  protected void checkHealthQuery() {
    // Example: 2 concept tokens of 3 meaningful gives 66.7, which passes the default 50. A zero
    // meaningful count divides by zero in double arithmetic: 0 concept tokens give NaN, which
    // fails, and any positive count gives infinity, which passes.
    double pcnt = this.getConceptTokenCount() * 100.0 / this.getMeaningfulTokenCount();
    if (pcnt >= threshold) {
      this.health_query = true;
    }
  }

  protected HealthConceptMapper createLightWeightMapper() {
    HealthConceptMapper mapper = new HealthConceptMapper();
    
    try {
      mapper.setQuery(this.query);
      mapper.setPrefilteredQuery(this.pref_query);
      mapper.setNormalizedQuery(this.norm_query);
      mapper.setQueryTokenCount(this.normTokenCount);
      mapper.setConceptTokenCount(this.conceptTokenCount);
      mapper.setFullMatch(this.full_match);
      mapper.setHealthQuery(this.health_query);

      for (QueryConcept qc : this.qconcepts) {
        Set<String> negatives = null;
        Set<String> positives = null;

        // Longer terms feed the mapper's main concept list and its mapped terms; every longer term
        // gets an occurrence, even one that has only a special concept.
        List<MappedTerm> longer_terms = qc.getLongerConceptTerms();
        for (MappedTerm mterm : longer_terms) {
          if (mterm.hasConcept()) {
            List<MappedHealthConcept> mhcs = convertMappedTermToMappedHealthConcepts(mterm);
            mapper.addMappedHealthConcepts(mhcs);
          }
          TermOccurrence to = convertMappedTermToTermOccurrence(mterm, positives, negatives, this.norm_query);
          mapper.addMappedTerm(to);
        }
        List<MappedTerm> all_terms = qc.getAllConceptTerms();
        // All terms, repeats included, fill the separate all-concepts and any-term collections.
        for (MappedTerm mterm : all_terms) {
          if (mterm.hasConcept()) {
            mapper.addAllConcepts(convertMappedTermToMappedHealthConcepts(mterm));
          }
          mapper.addAnyMappedTerm(convertMappedTermToTermOccurrence(mterm, positives, negatives, this.norm_query));
        }
      }
      
      // add special mapped terms/concepts
      for( QueryConcept sqc: this.special_qconcepts ){
        // Only longer terms of the special subqueries that carry a special concept are added.
        List<MappedTerm> longer_terms = sqc.getLongerConceptTerms();
        for ( MappedTerm mt: longer_terms){
          if ( mt.hasSpecialConept() ){
            MappedConcept mc = convertMappedTermToMappedConcepts(mt);
            mapper.addSpecialMappedConcept(mc);
          }
        }
      }
      
      if (this.max_qc != null) {
        MappedTerm max_mterm = max_qc.getLongestConceptTerm();
        // max_qc always has a longest term here, since findMaxQueryConcept skips subqueries
        // without one.
        mapper.setMaxHealthConcepts(convertMappedTermToMappedHealthConcepts(max_mterm));
      }

    }
    catch (Exception e) {
      // A failure part way through leaves the mapper partly filled, and it is still returned.
      LOGGER.error(e, e);
    }

    return mapper;
  }

  public static List<MappedHealthConcept> convertMappedTermToMappedHealthConcepts(MappedTerm mterm) {
    List<MappedHealthConcept> cons = new ArrayList<MappedHealthConcept>();
    if (mterm != null) {
      List<CTNode> concepts = mterm.getConcepts();
      for (CTNode node: concepts) {
        // Null nodes are skipped, and each remaining node gets its own entry carrying the term's
        // text, token count and normalized term.
        if ( node == null ) continue;
        MappedHealthConcept mhc = new MappedHealthConcept(mterm.getTerm(), mterm.getTokenCount(), node);
        mhc.setNormalizedQuery(mterm.getNormalizedTerm());
        mhc.setRelations(new HealthConceptRelations(node, true));
        cons.add(mhc);
      }
    }
    return cons;
  }
  
  
  public static MappedConcept  convertMappedTermToMappedConcepts(MappedTerm mterm ){
    if ( mterm != null ){
      Concept c = mterm.getSpecialConcept();
      if ( c != null ){
        MappedConcept mc = new MappedConcept(mterm.getTerm(), mterm.getTokenCount());
        mc.setConcept(c);
        return mc;
      }
    }
    // Null for a null term or for one without a special concept.
    return null;
  }

  public static TermOccurrence convertMappedTermToTermOccurrence(MappedTerm mterm, Set<String> positives, Set<String> negatives,
                                                                 String normquery) throws Exception {
    TermOccurrence to = new TermOccurrence(mterm.getTerm());
    String normterm = mterm.getNormalizedTerm();
    to.setNormalizedTerm(normterm);
    to.setTokenCount(mterm.getTokenCount());
    to.setTermTypes(mterm.getTermTypes());
    to.setAcronym(mterm.isAcronym());
    to.setCommonAcronym(mterm.isCommonAcronym());
    to.setHomonym(mterm.isHomonym());
    to.setAbbreviation(mterm.isAbbreviation());
    to.setNotForLinkingIndexing(mterm.isExcludedFromLinkingIndexing());
    to.setQualifier(mterm.getQualifier());

    //setup HCs
    List<HealthConcept> concepts = new ArrayList<HealthConcept>();
    List<CTNode> nodes = mterm.getConcepts();
    for (CTNode node: nodes) {
      if ( node == null ) continue;
      HealthConcept hc = new HealthConcept(node);
      hc.setRelations(new HealthConceptRelations(node, true));
      concepts.add(hc);
    }
    to.setConcepts(concepts);

    if (normquery != null) {
      // This is a plain substring search that records only the first match. In the normalized
      // query "breast cancer treatment" the term "cancer" gets offset 7, a term found only inside
      // a longer word still matches, and no match leaves the offset unset.
      int offset = normquery.indexOf( mterm.getNormalizedTerm() );
      if ( offset > -1 ){
        to.setOffset( offset );
      }
    }

    return to;
  }

  public static void main(String[] args) {

    QueryEngine.getQueryService();
    // One mapper serves all three queries because each mapping call resets its state, so the
    // HealthConceptMapper is fetched again after every call.
    QueryConceptMapper qcm = new QueryConceptMapper();
    String q = "breast cancer treatment and diagnostics";
    qcm.mapQueryToHealthTaxonomy(q);
    HealthConceptMapper hcm = qcm.getHealthConceptMapper();
    System.out.println(hcm.profile());

    q = "Ankle Sprains and Strains";
    qcm.mapQueryToHealthTaxonomy(q);
    hcm = qcm.getHealthConceptMapper();
    System.out.println(hcm.profile());

    q = "fight in cold war";
    qcm.mapQueryToHealthTaxonomy(q);
    hcm = qcm.getHealthConceptMapper();
    System.out.println(hcm.profile());

  }

}
