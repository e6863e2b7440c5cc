/*
 * Builds in-memory knowledge-base structures from UMLS tables by running SQL statements read from
 * the "qe" configuration and folding each result row into maps the caller supplies.
 * loadConceptStys fills a concept-id to semantic-type-id map that loadConcepts then reads, so it
 * must run first: concepts with no entry there are counted but never added to the concept map.
 * loadRelations counts "isa" rows whose two ends are both already in that concept map.
 * createSynonymMap groups concept ids by their analyzer-normalized synonym string. One lazily
 * created instance holds the fetch size and row limits that all four loaders use.
 */
package com.selrilin.query.kb;

import com.selrilin.util.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UmlsManager {
	private static final Logger LOGGER = Logger.getLogger(UmlsManager.class);
	
	/**
	 * JDBC fetch size applied to every result set; the "statement_cache_size" setting overrides
	 * it.
	 */
	private int cache_size = 1000 ; 
	/**
	 * Caps how many new ids loadConceptStys adds; the default leaves it effectively unlimited.
	 */
	private int max_new_concept = Integer.MAX_VALUE ;
	/**
	 * Caps how many distinct normalized synonyms createSynonymMap creates.
	 */
	private int max_new_synonym = Integer.MAX_VALUE ;
	
	private static UmlsManager _instance ;
	
	private UmlsManager() {
		Config config = Config.getConfig("qe");
		this.cache_size = config.getValueAsInt("statement_cache_size", this.cache_size);
		this.max_new_concept = config.getValueAsInt("tx_load_umls_concept_max", this.max_new_concept); 
		this.max_new_synonym = config.getValueAsInt("tx_load_umls_synonym_max", this.max_new_synonym); 
	}
	
	
	/**
	 * The instance is created on the first call and reused afterwards, so the configuration is
	 * read only once.
	 */
	public static UmlsManager get () {
		if ( _instance == null ) {
			_instance = new UmlsManager() ;
		}
		return _instance ; 
	}
	
	
	/**
	 * load sty table into the concept semantic type map
	 * 
	 * @param dbConn
	 * @param con_sty_map
	 * @throws Exception
	 */
	public void loadConceptStys ( Connection dbConn, Map<String,List<String>> con_sty_map ) throws Exception {
		// existing counts rows that add a type to an id already in the map, and new_count counts
		// ids added for the first time.
		int existing = 0 ;
		int new_count = 0 ;
		PreparedStatement ps = null ; 
		ResultSet rs = null ;
		String sqlsty = Config.getConfig("qe").getValue("tx_umls_sql_sty") ;
		LOGGER.debug (sqlsty) ; 
		ps = dbConn.prepareStatement(sqlsty);
		rs = ps.executeQuery() ; 
		rs.setFetchSize(this.cache_size) ;
		while ( rs.next() ) {
			// The limit counts only new ids, but reaching it ends the whole scan, so later rows
			// for ids already in the map are skipped too.
			if ( new_count >= this.max_new_concept ) {
				break ; 
			}
			String id = rs.getString(1);
			String stycode = rs.getString(2) ;
			try {
				// Any exception from the lookup or the map update skips just this row and logs a
				// warning.
				String styid = ConceptTaxon.getStyId(stycode) ; 
				if ( id != null && stycode != null ) {
					if ( con_sty_map.containsKey(id)) {
						List<String> styid_list = con_sty_map.get(id) ;
						styid_list.add(styid) ;
						existing ++ ; 
					} else {
						List<String> styid_list = new ArrayList<String>() ;
						styid_list.add(styid) ;
						con_sty_map.put(id, styid_list) ;
						new_count ++ ;
					}
				}
			} catch ( Exception e ) {
				LOGGER.warn ("invalid concept: " + id + " " + stycode ) ;
			}
		}
		rs.close() ;
		ps.close(); 
		LOGGER.info("new umls concepts=" + new_count + ", existing concepts=" + existing ) ;
	}
	
	
	
	/**
	 * Load umls all concepts
	 * 
	 * @param dbConn
	 * @param con_map
	 * @throws Exception
	 */
	public void loadConcepts ( Connection dbConn, Map<String,CTNode> con_map, Map<String,List<String>> con_sty_map ) throws Exception {
		int concepts = 0 ;
		int duplicates = 0 ;
		int nosty = 0 ;
		PreparedStatement ps = null ; 
		ResultSet rs = null ;
		String sqlall = Config.getConfig("qe").getValue("tx_umls_sql_concept") ;
		LOGGER.debug ( sqlall ) ; 
		ps = dbConn.prepareStatement(sqlall);
		rs = ps.executeQuery() ; 
		rs.setFetchSize(this.cache_size) ;
		while ( rs.next() ) {
			String id = rs.getString(1);
			String cui = rs.getString(2);
			String pname = rs.getString(3) ;
			String cfn = rs.getString(4) ;
			try {
				// An id already present keeps its semantic types and class, and only its source
				// id, CFN and preferred name are replaced by this row.
				if ( con_map.containsKey(id)) {
					CTNode node = con_map.get ( id ) ;
					node.setSourceConceptId(cui);
					node.setCFN ( cfn ) ; 
					node.setPreferredName(pname);
					duplicates ++ ; 
				} else {
					CTNode node = new CTNode ( id ) ;
					node.setSourceConceptId(cui);
					node.setCFN ( cfn ) ; 
					node.setPreferredName(pname);
					// A new concept enters con_map only when loadConceptStys recorded types for
					// it; its class comes from ConceptTaxon.classifyConceptFromSTYs over that
					// list.
					List<String> sidlist = con_sty_map.get(id) ; 
					if ( sidlist == null || sidlist.size() == 0 ) {
						nosty ++ ;
					} else {
						node.setSemanticTypes( sidlist );
						String clid = ConceptTaxon.classifyConceptFromSTYs(sidlist);
						node.setSemanticClassId( clid );
						con_map.put(id, node) ;
						concepts ++ ;
					} 
				}
			} catch ( Exception e ) {
				LOGGER.warn ("invalid concept: " + rs.toString() ) ;
			}
		}
		rs.close(); 
		ps.close();
		LOGGER.info("new umls concepts=" + concepts + " duplicates=" + duplicates + " no sty=" + nosty ) ;
	}
	
	
	
	/**
	 * Count umls "isa" relations between known concepts
	 * 
	 * @param dbConn
	 * @param con_map
	 * @throws Exception
	 */
	public void loadRelations ( Connection dbConn, Map<String,CTNode> con_map ) throws Exception {
		PreparedStatement ps = null ; 
		ResultSet rs = null ;
		String sqlrel = Config.getConfig("qe").getValue("tx_umls_sql_rel") ;
		LOGGER.debug (sqlrel) ;
		ps = dbConn.prepareStatement(sqlrel);
		rs = ps.executeQuery() ; 
		rs.setFetchSize(this.cache_size) ;
		int cnt = 0;
		while ( rs.next() ) {
			String id = rs.getString(1);
			String rid = rs.getString(2); 
			String rela = rs.getString(3) ;
			// Only rows whose third column is exactly "isa" are counted; nothing is attached to
			// the nodes, so con_map is left unchanged.
			if ( "isa".equals(rela)) {
				CTNode con = con_map.get(id) ;
				CTNode rcon = con_map.get(rid) ;
				if ( con != null && rcon != null ) {
					cnt ++ ;
				}
			}
		}
		rs.close(); 
		ps.close();
		LOGGER.info("new umls relations=" + cnt) ;
	}
	
	
	/**
	 * Load umls synonyms
	 * 
	 * @param dbConn
	 * @param analyzer
	 * @param map
	 * @throws Exception
	 */
	public void createSynonymMap ( Connection dbConn, ConceptAnalyzer analyzer, Map<String,Set<String>> map) throws Exception {
		LOGGER.info ( "analyzing synonyms from umls tables... " );
		PreparedStatement ps = null ; 
		ResultSet rs = null ;
		int rec = 0 ;
		int dup = 0 ;
		int amb = 0 ;
		int uniq = 0 ;
		int ghost = 0 ;
		String sqlsyn = Config.getConfig("qe").getValue("tx_umls_sql_syn") ;
		LOGGER.debug ( sqlsyn ) ; 
		ps = dbConn.prepareStatement(sqlsyn);
		rs = ps.executeQuery() ; 
		rs.setFetchSize(this.cache_size) ;
		while ( rs.next() ) {
			// Reaching the limit ends the scan, so rows that would only extend existing entries
			// are skipped as well.
			if ( uniq >= this.max_new_synonym ) {
				break ; 
			}
			// rec is incremented before it is logged, so progress appears at 1, 10001, 20001 and
			// so on.
			if ( (rec++ % 10000) == 0 ) {
				LOGGER.debug(rec) ;
			}
			String id = rs.getString(1);
			String str = rs.getString(2);
			try {
				// A string that normalizes to empty is counted as a ghost and dropped; a
				// normalized string already seen for a different id gains that id and becomes
				// ambiguous, and a repeat of the same id is only counted.
				String norm_str = analyzer.normalizeString(analyzer.prefilter(str)) ;
				if ( norm_str.length() == 0 ) {
					ghost ++ ; 
				} else if ( map.containsKey(norm_str)) {
					Set<String> id_set = map.get(norm_str) ; 
					if ( id_set.contains( id ) ) {
						dup ++ ;
					} else {
						id_set.add(id) ;
						amb ++ ;
					}
				} else {
					Set<String> id_set = new HashSet<String>() ;
					id_set.add(id) ; 
					uniq ++ ;
					map.put ( norm_str, id_set ) ;
				}
			} catch ( Exception e ) {
				LOGGER.warn("invalid: " + id + " " + str ) ;
			}
		}
		rs.close();
		ps.close();
		LOGGER.info ("umls synonyms: new=" + uniq + " ambiguous=" + amb + " redundant="+ dup + " ghost=" + ghost 
				+ " total=" + map.size()) ;
	}
	
}
