/*
 * Holds, per language id, term-to-concept-to-keyword maps for positive keywords (source 1) and
 * negative keywords (source 2), loaded once from the database by the lazily created singleton. It
 * also holds a set of normalized qualifiers. Terms and keywords are stored after the matching
 * language analyzer's prefilter and normalizeString. Lookups must use a term normalized the same
 * way, or they miss.
 */
package com.selrilin.query.kb;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

public class TermManager {

	private static final Logger LOGGER = Logger.getLogger(TermManager.class);

	public class TermConKwMap {
		/**
		 * Normalized term to concept id to the set of normalized keywords for that pair; a
		 * duplicate keyword collapses in the set.
		 */
		public Map<String, Map<String, Set<String>>> termConKwMap = new HashMap<String, Map<String,Set<String>>>();
	}
	private Map<Integer,TermConKwMap> lngPosKwMap = new HashMap<Integer, TermConKwMap>();
	private Map<Integer,TermConKwMap> lngNegKwMap = new HashMap<Integer, TermConKwMap>();

	private Set<String> qualifiers = new HashSet<String>();
	private ConceptAnalyzer analyzer;
	private Map<Integer,ConceptAnalyzer> analyzerMap = new HashMap<Integer, ConceptAnalyzer>();
	private TermManager() {
		this.analyzer = AnalyzerHelper.createQueryConceptAnalyzer();
		// keyword source 1: positive keywords, 2: negative keywords
		buildMap(1,  lngPosKwMap);
		buildMap(2,lngNegKwMap);
		loadQualifiers();
	}

	public static void init() {
		if (_instance == null) {
			_instance = new TermManager();
		}
	}
	/**
	 * Builds the instance on first call, so the first caller pays for both keyword queries and the
	 * qualifier query.
	 */
	public static TermManager get() {
		if (_instance == null) init();
		return _instance;
	}
	private static TermManager _instance;

	public Map<String, Set<String>> getConceptAndNegativeKwsForTerm(String norm_term) {
		return this.getConceptAndNegativeKwsForTerm(norm_term, 1);
	}
	/**
	 * Returns the live inner map for the term. It is null when the language has no negative rows
	 * or the term was never loaded.
	 */
	public Map<String, Set<String>> getConceptAndNegativeKwsForTerm(String norm_term, int lng_id) {
		if (this.lngNegKwMap.containsKey(lng_id)) {
			return this.lngNegKwMap.get(lng_id).termConKwMap.get(norm_term);
		}
		return null;
	}

	public TermConKwMap getPosKwMap(int lng_id) {
		return this.lngPosKwMap.get(lng_id);
	}
	public TermConKwMap getNegKwMap(int lng_id) {
		return this.lngNegKwMap.get(lng_id);
	}

	public Map<String, Set<String>> getConceptAndPositiveKwsForTerm(String norm_term) {
		return this.getConceptAndPositiveKwsForTerm(norm_term,1);
	}
	public Map<String, Set<String>> getConceptAndPositiveKwsForTerm(String norm_term, int lng_id) {
		if (this.lngPosKwMap.containsKey(lng_id)) {
			return this.lngPosKwMap.get(lng_id).termConKwMap.get(norm_term);
		}
		return null;
	}
	
	/**
	 * Caches one analyzer per language id, so each language's analyzer is created once across both
	 * buildMap passes.
	 */
	private ConceptAnalyzer getAnalyzer(int lng_id) {
		if (this.analyzerMap.containsKey(lng_id))
			return this.analyzerMap.get(lng_id);
		else {
			ConceptAnalyzer analyzer = AnalyzerHelper.createQueryConceptAnalyzer(lng_id);
			this.analyzerMap.put(lng_id, analyzer);
			return analyzer;
		}
	}
	
	/**
	 * Fills lngKwMap from the configured keyword query for one source id. An exception stops the
	 * remaining rows, but rows already added stay.
	 */
	private void buildMap(int kw_source_id,Map<Integer,TermConKwMap> lngKwMap) {
		try {
			JdbcTemplate template = JDBCUtil
					.getJdbcTemplate();

			String country = Utils.getTaxonomyCode();
			Config config = Config.getConfig("qe");
			// A non-null taxonomy code other than "us" switches to the "qe-<code>" configuration,
			// which supplies that code's SQL.
			if (country != null && !"us".equalsIgnoreCase(country)) {
				config = Config.getConfig("qe-"+country);
			}
			String sql = config.getValue("txn_sql_keywords");
			List<Map<String, Object>> rows = template.queryForList(sql, new Integer[] {kw_source_id});
			for (Map<String, Object> row : rows) {
				String con_id = (String) row.get("concept_id").toString();
				String term = row.get("str").toString();
				String kw = row.get("kw").toString();
				int lng_id = 1;
				// A missing lng_id makes toString throw, and a non-numeric one fails parsing; both
				// rows fall back to language 1.
				try {
					lng_id = Integer.parseInt(row.get("lng_id").toString());
				} catch (Exception e) {
					lng_id = 1;
				}

				TermConKwMap kwmap = lngKwMap.get(lng_id);
				if (kwmap == null) {
					kwmap = new TermConKwMap();
					lngKwMap.put(lng_id, kwmap);
				}
				
				ConceptAnalyzer lng_ca = this.getAnalyzer(lng_id);
				String term_norm1 = lng_ca.normalizeString(lng_ca.prefilter(term), false);
				String kw_norm1 = lng_ca.normalizeString(lng_ca.prefilter(kw), false);

				processRow(kw_source_id,con_id,term_norm1,kw_norm1,kwmap,lng_ca);

			}
			for (int lng: lngKwMap.keySet()) {
				LOGGER.info("loaded keyword type="+kw_source_id+" terms=" + lngKwMap.get(lng).termConKwMap.size());
			}
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}


	private void processRow(int kw_source_id,String con_id,String term_norm, String kw_norm,
			TermConKwMap kwmap,ConceptAnalyzer canalyzer) {
		try {
			// A row is dropped when either its term or its keyword normalizes to the empty string.
			if (term_norm.length() > 0 && kw_norm.length() > 0) {
				// find the keywords for each term
				Map<String, Set<String>> con_kws = kwmap.termConKwMap.get(term_norm);
				Set<String> kws = null;
				if (con_kws == null) {
					con_kws = new HashMap<String, Set<String>>();
					kws = new HashSet<String>();
					con_kws.put(con_id, kws);
					kwmap.termConKwMap.put(term_norm, con_kws);
				} else {
					kws = con_kws.get(con_id);
					if (kws == null) {
						kws = new HashSet<String>();
						con_kws.put(con_id, kws);
					}
				}

				kws.add(kw_norm);
			}
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}

	/**
	 * Gathers synonyms of the concept, its parents and its children into kws, skipping any synonym
	 * equal to norm_term. It adds nothing when the concept id has no node.
	 */
	@SuppressWarnings("unused")
	private void expandPositiveKws(String con_id, String norm_term, ConceptAnalyzer canalyzer,Set<String> kws, Set<String> kwset) {
		// collect concept
		HealthConcept hc = getHealthConcept(con_id);
		if (hc != null) {
			collectConceptSynsAsPositiveKws(norm_term,hc,kws,canalyzer);

			// add the parents' synonyms
			List<HealthConcept> parents = hc.getRelations().getParentConceptNodes();
			for (HealthConcept parent: parents) {
				collectConceptSynsAsPositiveKws(norm_term,parent,kws,canalyzer);
			}

			// and the children's synonyms
			List<HealthConcept> children = hc.getRelations().getChildConceptNodes();
			for (HealthConcept child:children) {
				collectConceptSynsAsPositiveKws(norm_term,child,kws,canalyzer);
			}
		}
	}

	/**
	 * A failure on one synonym is logged without a stack trace and ends the loop for this concept.
	 */
	private void collectConceptSynsAsPositiveKws(String norm_term, HealthConcept concept, Set<String> kws,ConceptAnalyzer canalyzer) {
		try {
			List<String> syns = concept.getSynonyms();

			for (String syn:syns) {
				String syn_norm = canalyzer.normalizeString(canalyzer.prefilter(syn), false);
				if (!syn_norm.equals(norm_term))
					kws.add(syn_norm);
			}
		}catch (Exception e) {
			LOGGER.error(e);
		}
	}


	/**
	 * Keeps only qualifier rows with a positive Q_AVERAGE, normalized with the default analyzer;
	 * empty results are skipped.
	 */
	private void loadQualifiers() {
		// load all qualifiers
		this.qualifiers = new HashSet<String>();
		try {
			JdbcTemplate template = JDBCUtil
					.getJdbcTemplate();

			String sql = "Select Q_VALUE from CONCEPT_QUALIFIERS where Q_AVERAGE > 0";
			List<Map<String, Object>> rows = template.queryForList(sql);
			for (Map<String, Object> row : rows) {
				String q = row.get("Q_VALUE").toString();

				String norm = analyzer.normalizeString(q);
				if (norm.length() > 0) this.qualifiers.add(norm);
			}
			LOGGER.info("loaded qualifiers: "+ this.qualifiers.size());
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}

	/**
	 * Normalizes the text with the default analyzer only, then keeps each term found as a whole
	 * word. For example, "flu" matches in "flu shot" but not in "influenza". On an exception it
	 * returns the terms matched so far.
	 */
	public Set<String> selectMatchedTermsInText(String text, Set<String> norm_terms) {
		Set<String> matchset = new HashSet<String>();
		String normtext = null;
		try {
			normtext = analyzer.normalizeString(text, false);
			for (String norm_term: norm_terms) {
				// Quoting keeps regex characters in a term literal, so "c++" is matched as text.
				Pattern ptn = Pattern.compile("\\b"+Pattern.quote(norm_term)+"\\b");
				Matcher m = ptn.matcher(normtext);

				if (m.find()) matchset.add(norm_term);
			}
		} catch (Exception e) {
			// Only the first failure logs a full stack trace; later ones log just the message,
			// alongside the text and the terms.
			if (this.firstExceptionInSelectMachedTermsInText) {
				this.firstExceptionInSelectMachedTermsInText = false;
				LOGGER.error(e,e);
			} else {
				LOGGER.error(e);
			}
			StringBuilder sb = new StringBuilder();
			for (String norm_term: norm_terms) {
				sb.append(norm_term);
				sb.append(" ");
			}
			LOGGER.error("text="+text+" ; normtext="+normtext+ " ; norm_terms="+sb.toString()+";");
		}
		return matchset;
	}
	private boolean firstExceptionInSelectMachedTermsInText = true;
	
	/**
	 * The token must already be normalized the way loadQualifiers normalized the stored values.
	 */
	public boolean hasNormQualifier(String norm_token) {
		return this.qualifiers.contains(norm_token);
	}

	/**
	 * Returns null when the taxonomy has no node for the id; otherwise it wraps the node with its
	 * relations attached.
	 */
	public static HealthConcept getHealthConcept(String imuid) {
		HealthConcept hc = null;
		CTNode node = ConceptTaxon.getInstance().getConceptNode(imuid, true);
		if (node != null) {
			hc = new HealthConcept(node);
			hc.setRelations(new HealthConceptRelations(node, true));
		}

		return hc;
	}

	public static void main(String[] args) throws Exception {
		TermManager.init();
	}


}
