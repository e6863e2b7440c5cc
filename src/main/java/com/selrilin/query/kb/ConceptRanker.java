/*
 * Orders candidate concept ids for a normalized term into a tab-separated string, using two caches
 * filled from the database in the constructor. The database config name is read from key
 * database_cf of the "qe" config. One cache maps each normalized term to concept ids in query
 * order, best first; the other maps each concept id to its summed rank. rankTermConceptsToString
 * uses the term's own ordering when the term is cached and falls back to the per-concept ranks
 * otherwise. A third loader builds per-term id-to-rank maps from the same tables. A load error is
 * logged, and loading keeps whatever rows were read before it.
 */
package com.selrilin.query.kb;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Ranks concepts using two caches loaded from the database: 
 *  1. concept ranking
 *  2. term concept ranking
 */

public class ConceptRanker {

  private static final Logger LOGGER = Logger.getLogger(ConceptRanker.class);

  private ConceptAnalyzer analyzer = null;
  /**
   * Used only as the JDBC fetch size when reading rows; the constructor always replaces this
   * default.
   */
  private int cache_size = 10000;
  /**
   * Key is the normalized term; value is the ids in the order the ranking query returned them,
   * best first.
   */
  private Map<String, List<String>> rankedConMap 
      = new HashMap<String, List<String>>();
  /**
   * Concept id to the integer sum of all its rank rows.
   */
  private Map<String, Integer> conRankMap = new HashMap<String, Integer>();

  public ConceptRanker(ConceptAnalyzer ana, int cache_size) {
    analyzer = ana;
    this.cache_size = cache_size;
    Config config = Config.getConfig("qe");
    String dbcf = config.getValue("database_cf");
    Config db_config = Config.getConfig(dbcf);
    // Each loader opens and closes its own connection, so the two loads are independent and either
    // can fail alone.
    rankedConMap = loadSortedTermConcepts(db_config);
    conRankMap = loadConceptRanking(db_config);
  }
  
  private Map<String, Integer> loadConceptRanking(Config cf) {
    Map<String, Integer> map = new HashMap<String, Integer>();
    LOGGER.info("loading concept ranking from DB... ");
    Connection dbConn = Utils.getDB(cf);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = dbConn.prepareStatement(
          "select concept_id, rank from concept_cdc_rank ");
      rs = ps.executeQuery();
      while (rs.next()) {
        String id = rs.getString(1);
        // The rank is read as a float and truncated, so 2.9 counts as 2; repeated ids add up, so
        // rows of 2 and 3 give 5.
        int rank = (int) rs.getFloat(2);
        if (map.containsKey(id)) {
          int old = map.get(id).intValue();
          map.put(id, new Integer(old+rank));
        }
        else {
          map.put(id, new Integer(rank));
        }
      }
      rs.close();
      LOGGER.info("ranked concepts: " + map.size());
    }
    catch (Exception e) {
      LOGGER.error("error in loading concept ranking; " + e, e);
    }
    finally {
      // Connection and statement are closed even after an error, and the map is returned with
      // whatever rows were read.
      JDBCUtil.close(dbConn);
      JDBCUtil.close(ps);
      rs = null;
    } 
    return map;
  }
  
  private Map<String, List<String>> loadSortedTermConcepts(Config cf) {
    Map<String, List<String>> map = new HashMap<String, List<String>>();
    LOGGER.info("loading term concept ranking from DB... ");
    Connection dbConn = Utils.getDB(cf);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      // Unions synonyms and display names, keeping rows with rank above 1 or a positive second
      // ranking column. Each raw string's ids are sorted by rank, then by the second column, both
      // descending. Because the map keeps insertion order, ids in each list follow that ranking.
      String sql = 
          "select unique concept_id, "
          + "cast(str as nvarchar2(2000)) str, "
          + "rank, "
          + "google_article_count_rank " 
          + " from concept_synonyms "
          + "where rank > 1 or google_article_count_rank > 0 " 
          + " union "
          + "select unique concept_id, "
          + "cast(display as nvarchar2(2000)) display, "
          + "rank, "
          + "google_article_count_rank "
          + "from concept_display "
          + "where rank > 1 or google_article_count_rank > 0 "
          + " order by str, rank DESC, google_article_count_rank DESC ";
      ps = dbConn.prepareStatement(sql);
      rs = ps.executeQuery();
      rs.setFetchSize(cache_size);
      while (rs.next()) {
        String id = rs.getString(1);
        String term = rs.getString(2);
        String norm_term = 
            analyzer.normalizeString(analyzer.prefilter(term));
        
        // Strings that normalize to nothing are skipped, so the map never has an empty-string key.
        if (norm_term.length() == 0) continue;

        if (map.containsKey(norm_term)) {
          // When two raw strings normalize to the same key, their id lists are appended one after
          // the other, and an id may then appear twice.
          map.get(norm_term).add(id);
        }
        else {
          List <String> id_list = new ArrayList<String>();
          id_list.add(id);
          map.put(norm_term, id_list);
        }
           
      }
      
      rs.close();
      LOGGER.info("terms with concepts ranked: " + map.size());
    }
    catch (Exception e) {
      LOGGER.error("error in loading term concept ranking; " + e, e);
    }
    finally {
      JDBCUtil.close(dbConn);
      JDBCUtil.close(ps);
      rs = null;
    } 
    return map;
  }


  /**
   * Builds normalized term to (concept id to rank); a later row for the same term and id
   * overwrites the earlier rank.
   */
  private Map<String, Map<String, Integer>> loadTermConceptRanking(Config cf) {
    Map<String, Map<String, Integer>> map = 
      new HashMap<String, Map<String, Integer>>();
    LOGGER.info("loading term concept ranking from DB... ");
    Connection dbConn = Utils.getDB(cf);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      String sql = 
        "select distinct concept_id, str, rank  from concept_synonyms "
            + "where rank > 1 "
            + " union "
            + "select distinct concept_id, display, rank from concept_display "
            + "where rank > 1 order by str, rank desc ";
      ps = dbConn.prepareStatement(sql);
      rs = ps.executeQuery();
      rs.setFetchSize(cache_size);
      while (rs.next()) {
        String id = rs.getString(1);
        String term = rs.getString(2);
        int rank = rs.getInt(3);
        
        String preserved = analyzer.prefilter(term);
        String norm_term = 
          analyzer.normalizeString(preserved);
        
        
        if (map.containsKey(norm_term)) {
          map.get(norm_term).put(id, new Integer(rank));
        }
        else {
          Map<String, Integer> id_map = new HashMap<String, Integer>();
          id_map.put(id, new Integer(rank));
          map.put(norm_term, id_map);
        }
           
      }
      
      rs.close();
      LOGGER.info("terms with concept ranked: " + map.size());
    }
    catch (Exception e) {
      LOGGER.error("error in loading term concept ranking; " + e, e);
    }
    finally {
      JDBCUtil.close(dbConn);
      JDBCUtil.close(ps);
      rs = null;
    } 
    return map;
  }

  /**
   * Rank the given concepts for the normalized term, falling back to the
   * overall concept ranking.
   */
  public String rankTermConceptsToString(String norm_term, List<String> ids) {
    // For example, a cached term with ranked ids [C, X, A] and targets [A, B, C] uses the term
    // ordering; an uncached term falls back to the global rank map.
    if (rankedConMap.containsKey(norm_term))
     return rankConceptsToString(ids, rankedConMap.get(norm_term));
    return rankConceptsToString(ids, conRankMap);
  }
  
  private String rankConceptsToString(
      List<String> target_ids, List<String> ranked_ids) {
    // A single target is returned alone with no trailing tab; with more targets, every id is
    // followed by a tab.
    if (target_ids.size() == 1)
      return target_ids.get(0);
    
    List<String> ranked_targets = new ArrayList<String>();
    Set<String> target_set = new HashSet<String>(target_ids);
    // Walks the ranked list and keeps the targets it finds, removing each one from the set so a
    // duplicate ranked id is output only once. With targets [A, B, C] and ranked [C, X, A], this
    // yields C then A.
    for (String id : ranked_ids) {
      if (target_set.contains(id)) {
        ranked_targets.add(id);
        target_set.remove(id);
      }
    }
    
    // append the rest
    StringBuffer order = new StringBuffer();
    for (int i=0; i<ranked_targets.size(); i++)
      order.append(ranked_targets.get(i)+"\t");
    // Unranked targets come last in HashSet iteration order, which is unspecified, so their
    // relative order can vary.
    for (String id : target_set)
      order.append(id+"\t");
    
    return order.toString();
  }

  private String rankConceptsToString(
      List<String> ids, Map<String, Integer> id_rank_map) {
    // Ids missing from the map get rank 1. Collections.sort is stable, so ties keep input order:
    // for ids [A, B, C] with only B=5 known, the result is "B\tA\tC\t".
    if (ids.size() == 1) return ids.get(0);
    List<IdRank> ranks = new ArrayList<IdRank>();
    for (String id : ids) {
      if (id_rank_map.containsKey(id)) {
        ranks.add(new IdRank(id, id_rank_map.get(id)));
      }
      else {
        ranks.add(new IdRank(id, new Integer(1)));
      }
    }
    Collections.sort(ranks);
    StringBuffer order = new StringBuffer();
    for (int i=0; i<ranks.size(); i++)
      order.append(ranks.get(i).id+"\t");
    return order.toString();
  }
  
  private class IdRank implements Comparable {
    public String id;
    public Integer rank;
    public IdRank(String i, Integer r) {
      id = i;
      rank = r;
    }
    // descending by rank
    @Override
    public int compareTo(Object o) {
      IdRank ir = (IdRank) o;
      // The comparison is reversed (other against this) so that sorting puts the highest rank
      // first.
      return ir.rank.compareTo(rank);
    }
  }

}
