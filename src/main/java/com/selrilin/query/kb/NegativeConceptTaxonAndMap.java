/*
 * Loads negative concepts and their synonym terms from a database into shared lookup maps when the
 * "tx_neg_concept" setting is on. getInstance creates the single instance and runs init, which
 * reads settings, builds two analyzers and calls buildNegativeTaxonFromDB. That method reads
 * concept relations into con_map and con_rel_map, then indexes each synonym string under two
 * normalized forms. With the setting off, every map stays empty.
 */
package com.selrilin.query.kb;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/*
 * Loading concept to concept mapping from database
 */
public class NegativeConceptTaxonAndMap {
	private static final Logger LOGGER = Logger.getLogger(NegativeConceptTaxonAndMap.class);

	/**
	 * Only a hint to the JDBC driver on rows per round trip; it does not limit how many rows are
	 * read.
	 */
	private int cache_size=10000; // database query fetch size
	private boolean useNegCon=false; //whether to use negative concepts
	
	private ConceptAnalyzer linkerAnalyzer;
	private ConceptAnalyzer analyzer;
		
	private Map<String, CTNode> con_map = new ConcurrentHashMap<String, CTNode>();  // map of concept id -> concept
	private Map<String, CTNode> con_rel_map = new ConcurrentHashMap<String, CTNode>();  // map of id of non-negative concept -> negative concept
	private Map<String, List<String>> syn_con_map = new ConcurrentHashMap<String, List<String>>(); // map of normalized_term -> list of concept ids	
	private Map<String, List<String>> linker_syn_con_map = new ConcurrentHashMap<String, List<String>>(); // map of normalized_term -> list of concept ids (linker-specific normalization)
	
	private static NegativeConceptTaxonAndMap _instance;
	
	protected NegativeConceptTaxonAndMap() { }
	
	/**
	 * Errors are logged rather than thrown, so getInstance can return an instance with partly
	 * filled or empty maps.
	 */
	protected void init()  {
		try {
			Config config = Config.getConfig("qe");
			useNegCon = config.getValueAsBoolean("tx_neg_concept", false);
			
			cache_size=config.getValueAsInt("statement_cache_size", cache_size);
			
			if (useNegCon) {
				linkerAnalyzer = AnalyzerHelper.createLinkerConceptAnalyzer();
				analyzer = AnalyzerHelper.createQueryConceptAnalyzer();
				
				// build taxonomy from database
				String dbcf=config.getValue("database_cf");
				// A value of "qe" reuses the config already open; any other value names a separate
				// config that is handed to Utils.getDB.
				if ("qe".equals(dbcf)) {
					buildNegativeTaxonFromDB(config) ;
				} else {
					buildNegativeTaxonFromDB(Config.getConfig(dbcf));
				}
						
				// negative term file (disabled -- use only negative concepts)
				File kbdir=new File(config.getValue("kb_dir"));	
				String negTermFile=config.getValue("tx_neg_term_file");
				if (negTermFile!=null) {			
					File neg_term_file=new File (kbdir, negTermFile);
					if (neg_term_file!=null && neg_term_file.exists()) {
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("failed to init concept taxon in thread: " + e, e);
		}
		
	}
	
	/**
	 * The first call performs the whole database load inside init; later calls return the same
	 * object.
	 */
	public static NegativeConceptTaxonAndMap getInstance() {
		if (_instance==null) {
			_instance=new NegativeConceptTaxonAndMap();
			_instance.init();
		}
		
		return _instance;
	}	
	
	/**
	 * Returns the live map, not a copy, as do the other three getters, so callers share any
	 * changes.
	 */
	public Map<String, CTNode> getConceptMap() {
		return con_map;
	}
	
	public Map<String, CTNode> getConceptRelations() {
		return con_rel_map;
	}
	
	public Map<String, List<String>> getSynonymConceptMap() {
		return syn_con_map;
	}
	
	public Map<String, List<String>> getLinkerSynonymConceptMap() {
		return linker_syn_con_map;
	}
	
	private void buildNegativeTaxonFromDB(Config cf) {
		LOGGER.info("building negative concept networks from database ...");
		Connection dbConn = Utils.getDB(cf);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {	 			
			
			// Each row links a concept to a negative concept through relation 22 and supplies the
			// negative concept's display string.
			String relsql = "select distinct a.concept_id, a.rela_id, a.rconcept_id, d.display " +
					"from concept_rel a, concept_display d where a.rela_id=22 and a.rconcept_id=d.concept_id";
			 
			LOGGER.debug(relsql);
			ps = dbConn.prepareStatement(relsql);
			rs=ps.executeQuery();		
			rs.setFetchSize(cache_size);
			int cnt=0;
			while (rs.next()) {
	        	String id=rs.getString(1);
	        	rs.getString(2);
	        	// concept id
	        	String neg_id=rs.getString(3);
	        	// concept name
	        	String neg_term=rs.getString(4);
	        		        	
	        	// A fresh node is built per row, so when rows share a negative id con_map keeps
	        	// the last one, and a concept with several relations keeps only its last in
	        	// con_rel_map; the query fixes no row order.
	        	CTNode neg_node=new CTNode(neg_id);
	        	neg_node.setCFN(neg_term);
				neg_node.setMN(neg_term);
				neg_node.setClassId(28);	
				// the negative concept
				con_map.put(neg_id, neg_node);
				// the negative concept for the non-negative concept
				con_rel_map.put(id, neg_node);
				cnt++;
			}
			rs.close();
			ps.close();
			LOGGER.info("negative relations=" + cnt +" negative concepts=" + con_map.size() + "neg rel=" + con_rel_map.size() );
			
			// load concept synonym terms
			String synsql = "select a.concept_id, a.str from concept_synonyms a, concept b " + 
					" where a.concept_id=b.concept_id and b.t_id=3 ";
			
			LOGGER.debug(synsql);
			ps = dbConn.prepareStatement(synsql);
			rs=ps.executeQuery();
			rs.setFetchSize(cache_size);	
			int syn_count=0;
			while (rs.next()) {
	        	String nid=rs.getString(1);  
	        	String nt=rs.getString(2);
	        	syn_count++;
	        	        	
	        	// Each synonym is indexed twice, once per analyzer, since the query and linker
	        	// normalizations can give different keys.
	        	String norm_nt = analyzer.normalizeString(nt);	        		        	
	        	List<String> neg_idlist;
	        	// Ids are appended without deduplication: a synonym shared by concepts 7 and 9
	        	// lists both, and two synonyms of one concept that normalize alike list its id
	        	// twice.
	        	if (syn_con_map.containsKey(norm_nt)) {
	        		neg_idlist = syn_con_map.get(norm_nt);
	        	} else {
	        		neg_idlist = new ArrayList<String>();
	        		syn_con_map.put(norm_nt, neg_idlist);
	        	}
	        	neg_idlist.add(nid);
	        		        	
	        	String norm_nt_linker = linkerAnalyzer.normalizeString(nt);	        		        	
	        	List<String> neg_idlist_linker;
	        	if (linker_syn_con_map.containsKey(norm_nt_linker)) {
	        		neg_idlist_linker = linker_syn_con_map.get(norm_nt_linker);
	        	} else {
	        		neg_idlist_linker = new ArrayList<String>();
	        		linker_syn_con_map.put(norm_nt_linker, neg_idlist_linker);
	        	}
	        	neg_idlist_linker.add(nid);
			}
			rs.close();
			ps.close();
			LOGGER.info("finished loading negative terms, total=" + syn_count);						
		}
		catch (Exception e) {
			LOGGER.error("error in building negative taxon: " + e, e);
		}
		finally {
			// Runs whether or not loading failed; the statement and result set closed here are
			// those of the last query run.
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
	}
	
	// only for debug
	public void dumpConMap(String file) {
		try {
		BufferedWriter fw= new BufferedWriter(new FileWriter(new File(file)));
		// One line per concept id: the id, a tab, then the node's toString, also echoed to
		// standard output.
		for (String id: con_map.keySet()) {
			String line=id + "\t" + con_map.get(id).toString();
			System.out.println(line);
			fw.write(line+"\n");
		}
		fw.close();}
		catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	/**
	 * Writes one line per normalized term, then a tab, then each id followed by a bar, e.g. "chest
	 * pain\t12|34|", also echoed to standard output.
	 */
	public void dumpTermMap(String file) {
		try {
		BufferedWriter fw= new BufferedWriter(new FileWriter(new File(file)));
		for (String term: syn_con_map.keySet()) {
			StringBuffer line = new StringBuffer();
			line.append(term+"\t");
			for (String id: syn_con_map.get(term)) {			
				line.append(id+"|");
			}
			System.out.println(line.toString());
			fw.write(line.toString()+"\n");
		}
		fw.close();
		}catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	/**
	 * Builds the maps on first call, then dumps both to fixed paths.
	 */
	public static void main(String[] args) {
		getInstance().dumpConMap("/dev/kb/taxonomy/neg-concepts.txt");
		getInstance().dumpTermMap("/dev/kb/taxonomy/neg-term-concept-map.txt");
	} 
}
