/*
 * Decides whether a query is health related by mapping it to health concepts and measuring what
 * share of its tokens fall in concepts whose semantic type codes are allowed for the given
 * partner. A lazily created singleton reads the threshold and loads the partner-to-type sets from
 * the database once, in its constructor. isHealthRelated then checks each concept through
 * isAllowedSty, which falls back to partner "0" for unknown partners.
 */
package com.selrilin.query;

import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * TermService determines if a user query is health related.
 */
public class TermService {
	private static final Logger LOGGER = Logger.getLogger(TermService.class);
	private static final String DEFAULT_PARTNER = "0";
	
	/**
	 * Keys are partner ids, or "0" for rows with no partner id; values are trimmed, lowercased
	 * semantic type codes.
	 */
	private Map<String, Set<String>> partnerStyMap; //partner => set of STYs
	/**
	 * A percentage of query tokens; the constructor overwrites it with "health_query_threshold"
	 * from the "qe" config, defaulting to 60.
	 */
	private static double threshold = 60;
	
	private static TermService _instance;
	private TermService(){ 
		threshold = Config.getConfig("qe").getValueAsDouble("health_query_threshold", 60);
		loadAllowedSemanticTypes();
	}
	/**
	 * The first call builds the instance, which also runs the database load; later calls reuse it.
	 */
	public static TermService get(){
		if (_instance == null) { //lazy loading
			_instance = new TermService();
		}
		return _instance;
	}
	
	public double getThreshold(){
		return threshold;
	}
	
	/**
	 * Determine whether a query term is health related.
	 * @param partner partner id whose allowed semantic types are used
	 * @param term query term to analyze
	 * @param out optional writer to write the analysis to
	 * @return true if the term is health related
	 */
	public boolean isHealthRelated(String partner, String term, FileWriter out){
		boolean related = false;
		if (term == null || term.trim().length() == 0){ //null query
			return related;
		}
		
		try {
			TextConceptMapper tcm = new TextConceptMapper();
			tcm.mapQueryConcepts(term);
			HealthConceptMapper mapper = tcm.getHealthConceptMapper();
			if (mapper == null){
				return related;
			}
			List<MappedHealthConcept> mhcs = mapper.getMappedHealthConcepts();
			int tokens = mapper.getQueryTokenCount();
			if (mhcs == null || tokens == 0){
				return related;
			}
			int count = 0;
			StringBuffer sb = new StringBuffer();
			
			Set<String> analyzedTerms = new HashSet<String>();
			
			for (MappedHealthConcept hc : mhcs){
				// A query text is skipped only once one of its concepts has counted, so a concept
				// with no allowed type does not block a later concept for the same text.
				if (analyzedTerms.contains(hc.getQuery())){
					continue; //only analyze term once
				}
				sb.append(hc.getQuery() + "\t" + hc.getImuid() + "\t" + hc.getName() + "\t" +
						hc.getSemanticTypeCodes() + "\t" + hc.getClassName() + "\t");
				List<String> stys = hc.getSemanticTypeCodes();
				for (String sty : stys){
					if (isAllowedSty(partner, sty)){
						count += hc.getTokenCount();
						analyzedTerms.add(hc.getQuery());
						break; //count a health concept once at most
					}
				}
			}	
			
			// Example: 3 of 4 tokens covered by allowed concepts gives 75.0, which meets the
			// default 60 and marks the term related.
			double pcnt = count * 100.0 / tokens;
			if (pcnt >= threshold){
				related = true;
			}
			if (out != null){
				out.write(term + "\t" + related + "\t" + sb.toString() + "\n");
			}
		} catch(Exception e){
			LOGGER.error("error to determine health related: ", e);
		}
		return related;
	}

	/**
	 * Codes are lowercased to match how they were loaded.
	 */
	public boolean isAllowedSty(String partner, String sty){
		if (sty == null){
			return false;
		}
		if (partnerStyMap.containsKey(partner)){
			return partnerStyMap.get(partner).contains(sty.toLowerCase());
		} else {
			return (partnerStyMap.get(DEFAULT_PARTNER).contains(sty.toLowerCase()));
		}
	}
	
	private void loadAllowedSemanticTypes(){
		partnerStyMap = new ConcurrentHashMap(); 
		// The outer join keeps allow rows whose partner id has no partner record; only rows with
		// include='y' are read.
		String sql = "select trim(a.sty_code) as trim_sty_code, a.partner_id as partner "+
		 "  from api_allow_sty a, partner p "+
		 " where a.partner_id = p.id (+) and a.include='y' ";

		LOGGER.info("loading allowed STYs for term service from DB, sql:\n" + sql);
		Config config = Config.getConfig("qe");
		String dbcf = config.getValue("database_cf");
		Config db_config = Config.getConfig(dbcf);
		Connection dbConn = Utils.getDB(db_config);
		PreparedStatement ps = null;  
		ResultSet rs = null;
		try {
	        	ps = dbConn.prepareStatement(sql);
	        	rs = ps.executeQuery();
	        	while (rs.next()) {
	            		String sty = rs.getString(1).trim().toLowerCase();
	            		String partner = rs.getString(2);
	            		if (partner == null) {
	            			partner = DEFAULT_PARTNER;
	            		}
	            			if (partnerStyMap.containsKey(partner)){
	            				partnerStyMap.get(partner).add(sty);
	            			} else {
	            				Set<String> set = new HashSet();
	            				set.add(sty);
	            				partnerStyMap.put(partner, set);
	            			}
	        	}
	        	rs.close();
		} catch (Exception e) {
	        		LOGGER.error("error in loading STYs for term service from database; " + e, e);
	        		return;
		} finally {
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
	}
	

	
}
