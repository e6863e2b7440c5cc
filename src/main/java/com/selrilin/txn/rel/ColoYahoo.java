/*
 * Counts web search hits for pairs that join a target term with a disease concept name, using
 * YahooSearch with queries of the form: target and "name". The no-argument colo reads target terms
 * from the file named by the qe-txn setting colo_target_term_file. It takes disease names from
 * getTopDiseaseNames and writes one tab-separated line per pair. A second colo works on concept
 * ids instead: it resolves each id to its name through the shared query service and hands every
 * count to a ColoMap, which outputs the results per target.
 */
package com.selrilin.txn.rel;

import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.Utils;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.textmining.YahooSearch;
import com.selrilin.txn.TxnUtils;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * compute concept co-location between target terms and each of top-ranked disease concepts using Yahoo search
 * 
 *
 */
public class ColoYahoo {
    
	private static final Logger LOGGER = Logger.getLogger(ColoYahoo.class);
	
	/**
	 * Shared by the id-based colo and getTopDiseaseNames to turn concept ids into HealthConcept
	 * objects, whose getCFN name is what goes into search queries and results.
	 */
	QueryService qservice = QueryEngine.getQueryService();
    
    public ColoYahoo() {
    }
    
    public void colo() {
        String testfile = Config.getConfig("qe-txn").getValue("colo_target_term_file");
        Set<String> targets = TxnUtils.getTermsFromFile(testfile);
        Set<String> tests = this.getTopDiseaseNames();
        // The output goes beside the input file, so terms.txt becomes terms.txt.colo, and
        // FileWriter overwrites any existing file of that name.
        File outfile = new File(testfile + ".colo");
        colo(targets, tests, outfile);
    }
    
    public void colo(Set<String> targets, Set<String> tests, File outfile) {
    	BufferedWriter writer = null;
    	try {
            LOGGER.debug("writing colo: " + outfile.getCanonicalPath());
            writer = new BufferedWriter(new FileWriter(outfile));
    		YahooSearch search = new YahooSearch();
    		for (String target : targets) {
    			int i = 0;
    			for (String test : tests) {
    				// Only the test name is quoted, so target flu and test asthma give the query:
    				// flu and "asthma". The number of searches equals the product of the two set
    				// sizes.
    				String query = target + " and \"" + test + "\"";
    				int count = search.searchForCount(query);
    				System.out.println(target + "\t"+ test +  "\t"+count);
    				// Each line holds target, test and hit count separated by tabs, and the same
    				// line is echoed to standard output.
    				writer.write(target + "\t"+ test +  "\t"+count+"\n");
    			}
    		}
    		// The writer is closed in the finally block, so an exception during searching does
    		// not leave it open.
    	} catch (Exception e) {
    		// Any failure, even in the first search, stops all remaining pairs, while lines
    		// already written stay in the file.
    		LOGGER.error(e, e);
    	} finally {
    		if (writer != null) {
    			try {
    				writer.close();
    			} catch (Exception e) {
    				LOGGER.error(e, e);
    			}
    		}
    	}
    }
    
    public void colo(Set<String> id_targets, Set<String> id_tests, ColoMap map) {
    	try {
            YahooSearch search = new YahooSearch();
            int target_count = 0;
            List<String> sorted = new ArrayList<String>();
            sorted.addAll(id_targets);
            Collections.sort(sorted);   // sort alphabetically
            for (String id_target : sorted) {
                HealthConcept con_target = qservice.getHealthConcept(id_target);
                Map<String, ConFreq> test_map = map.getMap().get(id_target);
                // Targets with no HealthConcept or no entry in the ColoMap's map are skipped
                // without any search.
                if (con_target != null && test_map != null) {
                    try {
                        String target = con_target.getCFN(); 
                        target_count++;
                        int search_count = 0;
                        for (String id_test : id_tests) {
                            HealthConcept con_test = qservice.getHealthConcept(id_test);
                            if (con_test != null) {
                                String test = con_test.getCFN();
                                String query = target + " and \"" + test + "\"";
                                // search_count counts only tests that resolved to a concept, so it
                                // can be lower than id_tests.size().
                                int count = search.searchForCount(query);
                                search_count++;
                                map.addYahooCount(test_map, id_test, count);
                            }
                        }
                        LOGGER.debug("target " + target_count + ": concept=" + id_target + " search=" + search_count);
                        // Each target's results are output as soon as its searches finish. An
                        // exception for one target is logged at debug level, and the loop moves on
                        // to the next target.
                        map.outputMap(id_target, test_map, null);
                    } catch (Exception ex) {
                        LOGGER.debug(ex, ex);
                    }
                }
            }
    	} catch (Exception e) {
    		LOGGER.error(e, e);
    	}
    }
    
    public Set<String> getTopDiseaseNames() {
    	// Names are collected into a set, so distinct concepts sharing a name give one entry. On a
    	// database error, the names gathered so far are returned, possibly none.
    	Set<String> names = new HashSet<String>();
    	
        Connection dbConn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
    	    // INFO: open database
            String dbcf = Config.getConfig("qe").getValue("database_cf");
            Config db_config = Config.getConfig(dbcf);
    	    dbConn = Utils.getDB(db_config);
    
    	    // INFO: rank disease concepts by their number of relations
    	    //	ud 22: disease ud root
    		String sql = " select concept_id, count(*) from concept_rel where concept_id in " 
    	    	+ " (select concept_id  from dent  where ud_id = 22)  and rela_id in (3,4,5,6,8,9,10,11,12,15,17,18,19,20,23,24,25) " 
    	    	+ " group by concept_id  order by count(*) desc ";
    		LOGGER.debug(sql);
    	    ps = dbConn.prepareStatement(sql);
            rs = ps.executeQuery();
            // Every disease concept with at least one relation of the listed types is returned,
            // not a fixed number of them. Ids for which the query service finds no concept are
            // dropped.
            while (rs.next()) {
            	String con_id = rs.getString(1);
            	HealthConcept con = qservice.getHealthConcept(con_id);
            	if (con != null) {
            		names.add(con.getCFN());
            	}
            }
            LOGGER.debug("top diseases=" + names.size());
        } catch (Exception e) {
            LOGGER.error(e, e);
        } finally {
        	JDBCUtil.close(dbConn);
        	JDBCUtil.close(ps);
        	JDBCUtil.close(rs);
        }

    	return names;
    }
    
    public static void main(String[] args) {
    	ColoYahoo colo = new ColoYahoo();
    	colo.colo();
    }
    
}
