/*
 * Loads term-type codes (acronym, homonym, abbreviation, not-indexed, common acronym) from the
 * qpe_term_type table into one term-to-type-set map, filled once by the singleton. Each term is
 * stored in its trimmed raw form and under analyzer-normalized forms, so lookups succeed with raw
 * or normalized input. get returns whatever init produced, so init must run first.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class TermTypeMap {

	private static final Logger LOGGER = Logger.getLogger(TermTypeMap.class);

	// 4:HOMONYM;2:ACRONYM;6:ABBRV
	public static final int NO_EXCLUSION   = -1;
	public static final int ACRONYM   = 2;
	public static final int HOMONYM   = 4;
	public static final int ABBRV     = 6;
	public static final int NOTINDEX   = 7;
	public static final int COMMON_ACRONYM   = 9;

	/**
	 * Keys are raw trimmed strings and normalized forms; one term may carry several type codes.
	 */
	private Map<String, Set<Integer>> termIdMap;
	private ConceptAnalyzer analyzer = AnalyzerHelper.createQueryConceptAnalyzer();
	private ConceptAnalyzer indexerAnalyzer = AnalyzerHelper.createIndexerConceptAnalyzer();
	private ConceptAnalyzer linkerAnalyzer = AnalyzerHelper.createLinkerConceptAnalyzer();

	private TermTypeMap() {
		load();
	}

	public static void init() {
		if (_instance == null) {
			_instance = new TermTypeMap();
		}
	}

	public static TermTypeMap get() {
		return _instance;
	}
	private static TermTypeMap _instance;

	/**
	 * An unknown term gets a new empty set, so a change to it is not stored.
	 */
	public Set<Integer> getTypes(String term) {
		if (this.termIdMap.containsKey(term)) {
			return this.termIdMap.get(term);
		}
		return new HashSet<Integer>();
	}
	public boolean isAcronym(String term) {
		if (this.termIdMap.containsKey(term)) {
			return this.termIdMap.get(term).contains(TermTypeMap.ACRONYM);
		}
		return false;
	}
	
	public boolean isCommonAcronym(String term) {
		if (this.termIdMap.containsKey(term)) {
			return this.termIdMap.get(term).contains(TermTypeMap.COMMON_ACRONYM);
		}
		return false;
	}
	
	public boolean isHomonym(String term) {
		if (this.termIdMap.containsKey(term)) {
			return this.termIdMap.get(term).contains(TermTypeMap.HOMONYM);
		}
		return false;
	}

	public boolean isAbbreviation(String term) {
		if (this.termIdMap.containsKey(term)) {
			return this.termIdMap.get(term).contains(TermTypeMap.ABBRV);
		}
		return false;
	}

	public boolean isExcludedFromLinkingIndexing(String term) {
		if (this.termIdMap.containsKey(term)) {
			return this.termIdMap.get(term).contains(TermTypeMap.NOTINDEX);
		}
		return false;
	}

	/**
	 * Only NOTINDEX, ABBRV, ACRONYM and HOMONYM remove anything. With any other excl_id, such as
	 * NO_EXCLUSION, every term comes back in order.
	 */
	public List<String> filterTerms(List<String> terms,int excl_id) {
		List<String> list = new ArrayList<String>();
		for (String term: terms) {
			if (((excl_id == TermTypeMap.NOTINDEX) && this.isExcludedFromLinkingIndexing(term)) ||
					((excl_id == TermTypeMap.ABBRV) && this.isAbbreviation(term)) ||
					((excl_id == TermTypeMap.ACRONYM) && this.isAcronym(term)) ||
					((excl_id == TermTypeMap.HOMONYM) && this.isHomonym(term))) {
				// excluded term, skip it
			} else {
				list.add(term);
			}
		}
		return list;
	}

	private void load() {
		Set<String> abbrv = new HashSet<String>();
		this.termIdMap = new ConcurrentHashMap<String, Set<Integer>>();

		LOGGER.info("loading term types... ");
		Config config = Config.getConfig("qe");
		String dbcf = config.getValue("database_cf");
		Config cnfig1 = Config.getConfig(dbcf);
		Connection dbConn = Utils.getDB(cnfig1);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select concept_id, str, t_id, common_acronym from qpe_term_type";
			LOGGER.debug(sql);
			ps = dbConn.prepareStatement(sql);
			rs = ps.executeQuery();

			// A row whose t_id does not parse is logged and skipped; the loop continues with the
			// next row.
			while (rs.next()) {
				String str = rs.getString(2);
				String tid = rs.getString(3);
				try {
					int type = Integer.parseInt(tid);
					this.addOriginalTermType(str,type);
					if (type == TermTypeMap.ABBRV) {
						abbrv.add(str);
					}
				} catch(Exception e1) {
					LOGGER.warn("invalid term type: "+str+"|"+tid);
				}
			}
			LOGGER.info("term type map: "+this.termIdMap.size());
			rs.close();
		} catch (Exception e) {
			LOGGER.error("error in loading term types; " + e, e);
		} finally {
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
	}

	/**
	 * An ABBRV entry adds only the query-analyzer form. Any other positive type adds the query,
	 * indexer and linker forms. A type of zero or below stores the raw string alone.
	 */
	public void addOriginalTermType(String str, int type) throws Exception {
		this.addTermType(str.trim(), type);
		if (type == TermTypeMap.ABBRV) {
			this.addTermType(analyzer.normalizeString(analyzer.prefilter(str)), type);
		} else if (type > 0) {
			this.addTermType(analyzer.normalizeString(analyzer.prefilter(str)), type);	
			this.addTermType(indexerAnalyzer.normalizeString(indexerAnalyzer.prefilter(str)), type);	
			this.addTermType(linkerAnalyzer.normalizeString(linkerAnalyzer.prefilter(str)), type);	
		}
	}

	/**
	 * Empty strings are never stored, so a term that normalizes to nothing is registered only
	 * under its raw form.
	 */
	private void addTermType(String term, int type) {
		if (term.length() > 0) {
			Set<Integer> types = this.termIdMap.get(term);
			if (types == null) {
				types = new HashSet<Integer>();
				this.termIdMap.put(term, types);
			}
			types.add(type);
		}
	}

	/**
	 * The outer map is read-only, but the inner type sets are the live ones.
	 */
	public Map<String, Set<Integer>> getTermIdMap(){
		return Collections.unmodifiableMap(this.termIdMap);
	}

	/**
	 * Removes the type from the raw form and all three normalized forms, whatever the type. A key
	 * whose set becomes empty stays in the map.
	 */
	public void removeOriginalTermType(String str, int type) throws Exception {
		// original term
		Set<Integer> ori_types = termIdMap.get(str.trim());
		if (ori_types != null) {
			ori_types.remove(type);
		}
		// default filtered term
		String norm1 = analyzer.normalizeString(analyzer.prefilter(str));
		Set<Integer> types1 = termIdMap.get(norm1);
		if (types1 != null) {
			types1.remove(type);
		}
		String norm2 = indexerAnalyzer.normalizeString(indexerAnalyzer.prefilter(str));
		Set<Integer> types2 = termIdMap.get(norm2);
		if (types2 != null) {
			types2.remove(type);
		}
		String norm3 = linkerAnalyzer.normalizeString(linkerAnalyzer.prefilter(str));
		Set<Integer> types3 = termIdMap.get(norm3);
		if (types3 != null) {
			types3.remove(type);
		}
	}

}
