/*
 * Builds ConceptAnalyzer instances for three uses (query analysis, the linker and document
 * indexing) and loads the word lists and rule maps they share. Static fields initialize in textual
 * order: query stop words, stem corrections and acronyms first, then term transformations and
 * British-to-American spelling rules, then a separate linker stop word set, stem corrections and
 * acronym set. Each list comes from a file under kb_dir when the "qe" config names one, otherwise
 * from a database table or a manager class. The create methods hand language id 5 to
 * FrenchAnalyzerHelper; for any other id they configure a new analyzer from these shared
 * collections and per-use config flags. Preserved terms are built lazily and cached per language
 * id.
 */
package com.selrilin.query.kb;

import com.selrilin.query.Utils;
import com.selrilin.query.kb.fr.FrenchAnalyzerHelper;
import com.selrilin.util.Config;
import com.selrilin.util.db.DBConnectionManager;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AnalyzerHelper {
	private static final Logger LOGGER = Logger.getLogger(AnalyzerHelper.class);
		
	/**
	 * Default English stop words, passed into loadStopwords and loadLcmStopwords by their
	 * no-argument overloads.
	 */
	public static final String [] CONCEPT_STOP_WORDS =  {
		"a", "an", "and", "are", "as", "at", "be",
		"but", "by", "for", "if", "in", "into", "is",
		"it", "my", "of", "on", "or", "s", "such",
		"t", "that", "the", "their", "then", "there",
		"these", "they", "this", "to", "was", "will",
		"with"
    };
	
	/**
	 * config, dir and taxon must stay above every field whose initializer reads them, such as
	 * stop_set, because static fields initialize in textual order; dir is the base directory every
	 * configured data file name is resolved against.
	 */
	private static Config config = Config.getConfig("qe");
	private static String dir = config.getValue("kb_dir");		
	private static String taxon = Utils.getTaxonomyCode();
	
	// 
	// query concept analyzer
	//
	public static ConceptAnalyzer createQueryConceptAnalyzer() {		
		// English is language id 1.
		return createQueryConceptAnalyzer(1);					
	}

	/**
	 * Any id other than 1 or 5 still gets the English settings, but its stop words and preserved
	 * terms are looked up for that id; for example, id 3 logs a warning, calls loadStopwords(3)
	 * and getPreservedTerms(3).
	 */
	public static ConceptAnalyzer createQueryConceptAnalyzer(int lng_id) {
		// language id 5 is French, 1 is English
		if (lng_id == 5) {
			return FrenchAnalyzerHelper.createQueryConceptAnalyzer();
		} else if (lng_id != 1) {
			LOGGER.warn("return default english analyzer for unknown language id: " + lng_id);
		}

		// Only id 1 reuses the cached stop_set; every other id reloads stop words on each call.
		ConceptAnalyzer ca = new ConceptAnalyzer(lng_id == 1 ? stop_set : loadStopwords(lng_id));
		
		// term preservation
		ca.setPreservedTerms(getPreservedTerms(lng_id));
		ca.setPreservedTermsAnchorMap(getPerservedTermsAnchorMap(lng_id));
		ca.setStemCorrections(stems);
		ca.setAcronyms(acronyms);
		
		boolean stemming = config.getValueAsBoolean("do_stemming", true);
		ca.enableStem(stemming);		
		
		boolean asort = config.getValueAsBoolean("do_alpha_sort", false);
		ca.enableAlphaSort(asort);		
		
		boolean acron = config.getValueAsBoolean("support_acronym", true);
		ca.enableAcronym(acron);
		
		boolean allCapAsAcron = config.getValueAsBoolean("all_caps_as_acronym", false);
		ca.setAllCapTokenAsAcronym(allCapAsAcron);
		
		// The indexer analyzer reads this same key, so changing it affects both.
		int query_max = config.getValueAsInt("query_tokens_max", 15);		
		ca.setMaxTokenCount(query_max);	
		
		// The transformation and British rule collections are the same objects for all three
		// analyzer kinds, filled once by the static block below.
		ca.setTermTransformations(termTransformations);				
		ca.setBritishProtWords(britProtWords);
		ca.setBritishWordRules(britWordRules);
		ca.setBritishPrefixRules(britPrefixRules);
		ca.setBritishInfixRules(britInfixRules);
		ca.setBritishSuffixRules(britSuffixRules);
		
		return ca;
	}

	/**
	 * Initialized after dir, which loadStopwords reads to resolve the stop word file.
	 */
	private static Set<String> stop_set = loadStopwords();

	/**
	 * Replaces the reference only; English query and indexer analyzers created afterwards receive
	 * the new set.
	 */
	public static void setStopwords(Set<String> set) {
		stop_set = set;
	}

	/**
	 * Lowercases before adding. Returns false for null or empty input or for a word already
	 * present. It changes the set that getStopwordsForQuery returns and that later English query
	 * and indexer analyzers are given.
	 */
	public static boolean addStopword(String word) {
		if (word != null && word.length() > 0) {
			return stop_set.add(word.toLowerCase());
		} 
		return false;
	}
	
	/**
	 * Lowercases before removing; returns false for null or empty input or for a word not in the
	 * set.
	 */
	public static boolean deleteStopword(String word) {
		if (word != null && word.length() > 0) {
			return stop_set.remove(word.toLowerCase());
		}
		return false;
	}
	
	public static Set<String> loadStopwords() {
		return loadStopwords(CONCEPT_STOP_WORDS);
	}


	public static Set<String> loadStopwords(int lng_id) {
		return loadStopwords(CONCEPT_STOP_WORDS, lng_id);
	}

	public static Set<String> loadStopwords(String[] conceptStopWords) {
		return loadStopwords(conceptStopWords, 1);
	}
	
	/**
	 * The returned set comes from the file named by stopword_file under dir when that key is set,
	 * otherwise from StopwordMgr's table for lng_id. The file path does not depend on lng_id, so
	 * with a file configured every language gets the same list.
	 */
	public static Set<String> loadStopwords(String[] conceptStopWords, int lng_id) {
		Set<String> set = new HashSet<String>(Arrays.asList(conceptStopWords));

        String swfile = Config.getConfig("qe").getValue("stopword_file");
        if (swfile != null) {
            File file = new File(dir, swfile);
            set = loadStopwordFile(file);
        } else {
            set = StopwordMgr.loadStopwordTable(lng_id);
        }
		
		return set;
	}



	/**
	 * Stores only when term is not already a key, with both words lowercased, and returns true; it
	 * returns false for null arguments or an existing key.
	 */
	public static boolean addStemmingCorrection(String term, String stem) {
		if (term != null && stem != null && ! stems.containsKey(term)) {
			stems.put(term.toLowerCase(), stem.toLowerCase());
			return true;
		}
		return false;
	}
	
	/**
	 * Lowercases the term and returns the stem it removed, or null when none was stored or term is
	 * null.
	 */
	public static String deleteStemmingCorrection(String term) {
		if (term != null) {
			return stems.remove(term.toLowerCase());
		}
		return null;
	}

	/**
	 * Reads the stem_correction_file under dir when configured, otherwise asks StemmingMgr.
	 */
	public static Map<String, String> loadStemmingCorrections() {
		String f = config.getValue("stem_correction_file");
		Map<String, String> map;		
		if (f != null) {
			File stem_file = new File(dir, f);
			map = loadStemCorrectionFile(stem_file);		
		} else {
			map = StemmingMgr.loadStemCorrection();
		}		
		return map;	
	}

	/**
	 * Query and indexer analyzers both receive this map itself, as does
	 * getStemCorrectionsForQuery.
	 */
	private static Map<String, String> stems = loadStemmingCorrections();

	// acronyms from the term type table
	private static Set<String> acronyms = loadAcronyms();
	
	/**
	 * These start empty and are replaced only when the static block loads a file, so analyzers
	 * always receive non-null collections.
	 */
	private static Map<String, String> termTransformations = new HashMap<String, String>();
	private static Set<String> britProtWords = new HashSet<String>();
	private static Map<String, String> britWordRules = new HashMap<String, String>();
	private static Map<String, String> britPrefixRules = new HashMap<String, String>();
	private static Map<String, String> britSuffixRules = new HashMap<String, String>();		
	private static Map<String, String> britInfixRules = new HashMap<String, String>();

	static { 
		String f = config.getValue("term_transformations_file");
		if (f != null) {
			File file = new File(dir, f);
			termTransformations = loadTermTransformations(file);		
		}
		
		// one rule file with all rule sections
		String bf = null;
        // A taxonomy code other than "us" reads the rules file name from the "qe-" plus code
        // config; a null code or "us" uses "qe".
        if (taxon != null && ! "us".equalsIgnoreCase(taxon)) {
            bf = Config.getConfig("qe-" + taxon).getValue("british_spelling_rules_file");
        } else {
            bf = config.getValue("british_spelling_rules_file");
        }
		
		if (bf != null) {
			File file = new File(dir, bf);
			List<Object> britRules = loadBritishToAmericanTransformations(file);
			// The loader returns five collections in a fixed order: protected words, word, prefix,
			// infix and suffix rules. A shorter list, which happens when loading throws before the
			// collections are added, leaves the empty defaults in place.
			if (britRules.size() == 5) {
    			britProtWords = (Set<String>) britRules.get(0);
    			britWordRules = (Map<String, String>) britRules.get(1);
    			britPrefixRules = (Map<String, String>) britRules.get(2);
    			britInfixRules = (Map<String, String>) britRules.get(3);
    			britSuffixRules = (Map<String, String>) britRules.get(4);
    			
			}
		}		
	}
	
	// language id -> preserved terms map
	private static Map<Integer, PreservedTerms> lng_preserved_terms = new HashMap<Integer, PreservedTerms>();
	

	public static Map<String, List<TermPreservation>> getPerservedTermsAnchorMap() {
		return getPerservedTermsAnchorMap(1);
	}

	/**
	 * For example, getPreservedTerms(5) builds PreservedTerms(5) and stores it, and a later
	 * getPerservedTermsAnchorMap(5) reuses that same instance.
	 */
	public static Map<String, List<TermPreservation>> getPerservedTermsAnchorMap(int lng_id) {
		if (lng_preserved_terms.containsKey(lng_id)) {
			return lng_preserved_terms.get(lng_id).getPerservedTermsAnchorMap();
		}
		PreservedTerms terms = new PreservedTerms(lng_id);			
		lng_preserved_terms.put(lng_id, terms);
		return terms.getPerservedTermsAnchorMap();
	}

	public static Map<String, String> getPreservedTerms() {
		return getPreservedTerms(1);
	}
	
	public static Map<String, String> getPreservedTerms(int lng_id) {
		if (lng_preserved_terms.containsKey(lng_id)) {
			return lng_preserved_terms.get(lng_id).getPreservedTerms();
		}
		PreservedTerms terms = new PreservedTerms(lng_id);
		lng_preserved_terms.put(lng_id, terms);
		return terms.getPreservedTerms();
	}
	
	
	// healthline linking part	
	public static Map<String, String> getPreservedTermsForHealthLinking() {
		return getPreservedTerms(1);
	}

	/**
	 * These getters return the fields themselves, so callers see later add or delete calls and can
	 * change the shared collections.
	 */
	public static Map<String, String> getStemCorrectionsForQuery() {
		return stems;
	}
	
	public static Map<String, String> getStemCorrectionsForHealthLinking() {
		return lc_stems;
	}
	
	public static Set<String> getStopwordsForQuery() {
		return stop_set;
	}

	public static Set<String> getStopwordsForHealthLinking() {
		return lc_stop_set;
	}
	
	
	public static Set<String> getAcronymsForQuery() {
		return acronyms;
	}

	public static Set<String> getAcronymsForHealthLinking() {
		return lc_acronyms;
	}

	public static Map<String, String> getTermTransformations(){
		return termTransformations;
	}

	public static Set<String> getBritishProtectedWords() {
		return britProtWords;
	}
	
	public static Map<String, String> getBritishWordRules() {
		return britWordRules;
	}
	
	public static Map<String, String> getBritishPrefixRules() {
		return britPrefixRules;
	}

	public static Map<String, String> getBritishSuffixRules() {
		return britSuffixRules;
	}
	
	public static Map<String, String> getBritishInfixRules() {
		return britInfixRules;
	}
	
	
	/**
	 * Linker sets initialize after every query-side field; lc_stop_set reads lcm_stopword_file
	 * rather than stopword_file.
	 */
	private static Set<String> lc_stop_set = loadLcmStopwords();
	private static Map<String, String> lc_stems;
	private static Set<String> lc_acronyms;

	static {
		// Both branches below replace this initial map.
		lc_stems = new HashMap<String, String>();
		String f1 = config.getValue("lcm_stem_correction_file");
		if (f1 != null) {
			File file = new File(dir, f1);
			lc_stems = loadStemCorrectionFile(file);
		} else {
			lc_stems = StemmingMgr.loadStemCorrection();
		}

		// acronyms from the table plus those from the linker acronym file
		lc_acronyms = loadAcronyms();
		String f2 = Config.getConfig("qe").getValue("lcm_acronym_file");
		if (f2 != null) {
			File file = new File(dir, f2);
			Set<String> addl = loadAdditionalAcronyms(file);
			lc_acronyms.addAll(addl);
		}
	}
	
	public static Set<String> loadLcmStopwords() {
		return loadLcmStopwords(CONCEPT_STOP_WORDS);
	}


	public static Set<String> loadLcmStopwords(int lng_id) {
		return loadLcmStopwords(CONCEPT_STOP_WORDS, lng_id);
	}


	public static Set<String> loadLcmStopwords(String[] conceptStopWords) {
		return loadLcmStopwords(conceptStopWords, 1);
	}

	/**
	 * Same selection as loadStopwords but keyed on lcm_stopword_file; with that key set, every
	 * language gets the file's list.
	 */
	public static Set<String> loadLcmStopwords(String[] conceptStopWords, int lng_id) {
		Set<String> set = new HashSet<String>(Arrays.asList(conceptStopWords));

		String swfile = Config.getConfig("qe").getValue("lcm_stopword_file");
		if (swfile != null) {
			File file = new File(dir, swfile);
			set = loadStopwordFile(file);
		} else {
		    set = StopwordMgr.loadStopwordTable(lng_id);
		}
		return set;
	}

	
	public static ConceptAnalyzer createLinkerConceptAnalyzer() {		
		return createLinkerConceptAnalyzer(1);					
	}	

	/**
	 * Same structure as the query analyzer, but uses the linker collections and lcm_ prefixed
	 * config keys.
	 */
	public static ConceptAnalyzer createLinkerConceptAnalyzer(int lng_id) {
		if (lng_id == 5) {
			return FrenchAnalyzerHelper.createLinkerConceptAnalyzer();
		} else if (lng_id != 1) {
			LOGGER.warn("return default english analyzer for unknown language id: " + lng_id);
		}

		ConceptAnalyzer ca = new ConceptAnalyzer(lng_id == 1 ? lc_stop_set : loadLcmStopwords(lng_id));
		ca.setPreservedTerms(getPreservedTerms(lng_id));
		ca.setPreservedTermsAnchorMap(getPerservedTermsAnchorMap(lng_id));
		ca.setAcronyms(lc_acronyms);		
		ca.setStemCorrections(lc_stems);
		
		boolean stemming = config.getValueAsBoolean("lcm_stemming", true);
		ca.enableStem(stemming);
		
		// alpha sort is off by default
		boolean asort = config.getValueAsBoolean("lcm_alpha_sort", false);
		ca.enableAlphaSort(asort);		
		
		boolean acron = config.getValueAsBoolean("lcm_support_acronym", true);
		ca.enableAcronym(acron);
		
		boolean all_cap = config.getValueAsBoolean("lcm_all_caps_as_acronym", false);		
		ca.setAllCapTokenAsAcronym(all_cap);
		
		int query_max = config.getValueAsInt("lcm_query_tokens_max", 15);		
		ca.setMaxTokenCount(query_max);
		
		ca.setTermTransformations(termTransformations);				
		ca.setBritishProtWords(britProtWords);
		ca.setBritishWordRules(britWordRules);
		ca.setBritishPrefixRules(britPrefixRules);
		ca.setBritishInfixRules(britInfixRules);
		ca.setBritishSuffixRules(britSuffixRules);
		
		return ca;
	}
	
	
	//
	// document indexing part
	public static ConceptAnalyzer createIndexerConceptAnalyzer() {
		return createIndexerConceptAnalyzer(1);
	}
	
	/**
	 * Identical to the query analyzer except that acronym handling reads the ci_ prefixed keys.
	 */
	public static ConceptAnalyzer createIndexerConceptAnalyzer(int lng_id) {
		if (lng_id == 5) {
			return FrenchAnalyzerHelper.createIndexerConceptAnalyzer();
		} else if (lng_id != 1) {
			LOGGER.warn("return default english analyzer for unknown language id: " + lng_id);
		}

		ConceptAnalyzer ca = new ConceptAnalyzer(lng_id == 1 ? stop_set : loadStopwords(lng_id));
		
		// term preservation
		ca.setPreservedTerms(getPreservedTerms(lng_id));
		ca.setPreservedTermsAnchorMap(getPerservedTermsAnchorMap(lng_id));
		ca.setStemCorrections(stems);
		ca.setAcronyms(acronyms);
		
		boolean stemming = config.getValueAsBoolean("do_stemming", true);
		ca.enableStem(stemming);
		
		boolean asort = config.getValueAsBoolean("do_alpha_sort", false);
		ca.enableAlphaSort(asort);		
		
		boolean acron = config.getValueAsBoolean("ci_support_acronym", true);
		ca.enableAcronym(acron);
		
		boolean allCapAsAcron = config.getValueAsBoolean("ci_all_caps_as_acronym", false);
		ca.setAllCapTokenAsAcronym(allCapAsAcron);
		
		int query_max = config.getValueAsInt("query_tokens_max", 15);		
		ca.setMaxTokenCount(query_max);		
		
		ca.setTermTransformations(termTransformations);						
		ca.setBritishProtWords(britProtWords);
		ca.setBritishWordRules(britWordRules);
		ca.setBritishPrefixRules(britPrefixRules);
		ca.setBritishInfixRules(britInfixRules);
		ca.setBritishSuffixRules(britSuffixRules);
      
		return ca;
	}


	// ==============================
	// loading data
	public static Set<String> loadStopwordFile(File file) {
		// Each line is trimmed and lowercased; blank lines and lines starting with "#" are
		// skipped. On a read error or a missing file the error is logged and whatever was read so
		// far is returned, possibly an empty set.
		Set<String> set = new HashSet<>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;		
			while ((line = reader.readLine()) != null) {
				line = line.trim().toLowerCase();
				if (line.equals("") || line.startsWith("#"))
					continue;
				
				set.add(line);
			}
			reader.close();
			LOGGER.info("loaded stopwords from " + file + ", count: " + set.size());			
		} catch (Exception e) {
			LOGGER.error("error in loading stopwords from " + file, e);			
		}

		return set;
	}
	
	public static Map<String, String> loadStemCorrectionFile(File file) {
		// A null file returns an empty map; a file that cannot be opened logs an error and also
		// yields an empty map.
		Map<String, String> table = new ConcurrentHashMap<String, String>();
		if (file == null)
			return table;
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;		

			while ((line = reader.readLine()) != null) {
				line = line.trim().toLowerCase();
				if (line.equals("") || line.startsWith("#"))
					continue;
				
				// Lines with fewer than two columns are skipped and extra columns are ignored; a
				// word repeated later overwrites its earlier stem.
				String [] tokens = ConceptAnalyzer.tab_pattern.split(line);
				if (tokens.length >= 2) {
					String word = tokens[0].trim();
					String stem = tokens[1].trim();
					table.put(word, stem);
				}
			}
			reader.close();			
			LOGGER.info("loaded words with corrected stems from " + file.getCanonicalPath() + ", word count: " + table.size());			
		} catch (Exception e) {
			LOGGER.error("error in loading stems from " + file, e);			
		}

		return table;
	}
	
	/**
	 * Each two-column line yields four patterns, covering the phrase as the whole string, at the
	 * start, at the end and in the middle of a string.
	 */
	public static Map<Pattern, String> loadPreservedTermPatterns(File file) {
		Map<Pattern, String> map = new HashMap<Pattern, String>();	
		
		if (file == null || ! file.exists()) {
			return map;
		}
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			
			while ((line = reader.readLine()) != null) {
				line = line.trim().toLowerCase();
				if (line.equals("") || line.startsWith("#"))
					continue;

				String [] tokens = ConceptAnalyzer.tab_pattern.split(line);
				if (tokens.length == 2) {
					String phr = tokens[0].trim();
					String safe = tokens[1].trim();					
					// For example, the line "heart attack<TAB>heart_attack" maps ^heart attack$ to
					// "heart_attack" and ^heart attack\s+ to "heart_attack " so the adjoining
					// space survives. The phrase text is compiled as a regular expression exactly
					// as written after lowercasing, and lines without exactly two columns are
					// skipped.
					map.put(Pattern.compile("^" + phr + "$"), safe);
					map.put(Pattern.compile("^" + phr + "\\s+"), safe + " ");
					map.put(Pattern.compile("\\s+" + phr + "$"), " " + safe);
					map.put(Pattern.compile("\\s+" + phr + "\\s+"), " " + safe + " ");
				}
			}
			
			reader.close();
			LOGGER.info("loaded preserved phrases from " + file.getCanonicalPath() + ", count: " + map.size());			
		} catch (Exception e) {
			LOGGER.error("error in loading preserved phrases from " + file, e);			
		}
		
		return map;
	}

	/**
	 * Same file format as loadPreservedTermPatterns, but stored as a plain phrase-to-replacement
	 * map.
	 */
	public static Map<String, String> loadPreservedTermsFile(File file) {
		Map<String, String> map = new HashMap<String, String>();	
		
		if (file == null || ! file.exists()) {
			return map;
		}
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			
			while ((line = reader.readLine()) != null) {
				line = line.trim().toLowerCase();
				if (line.equals("") || line.startsWith("#"))
					continue;

				String [] tokens = ConceptAnalyzer.tab_pattern.split(line);
				if (tokens.length == 2) {				
					map.put(tokens[0].trim(), tokens[1].trim());
				}
			}
			
			reader.close();
			LOGGER.info("loaded preserved phrases from " + file.getCanonicalPath() + ", count: " + map.size());			
		} catch (Exception e) {
			LOGGER.error("error in loading preserved phrases from " + file, e);			
		}
		
		return map;
	}

	/**
	 * Rows whose preserved_term is null are skipped; both columns are trimmed and lowercased. If
	 * the query fails, the rows read so far are returned and the connection resources are still
	 * closed.
	 */
	public static Map<String, String> loadPreservedTermsTable(int lng_id) {
		Map<String, String> table = new ConcurrentHashMap<String, String>();

		ResultSet rs = null;	
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "select term, preserved_term, lng_id from qpe_term_preservation where lng_id="+lng_id;
		
		try {
			conn = DBConnectionManager.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String term=rs.getString("term");
				String preserved= rs.getString("preserved_term");
				if (preserved != null) {
					table.put(term.trim().toLowerCase(), preserved.trim().toLowerCase());
				} 
			}
			LOGGER.info("loaded preserved terms from table, count: " + table.size());
			
		} catch (Exception e) {
			LOGGER.error("failed to load term preservation: " + sql + "; " + e, e);				
		} finally {
			JDBCUtil.close(rs);
			JDBCUtil.close(ps);
			JDBCUtil.close(conn);
		}
	
		return table;
	}
	
	/**
	 * Rows with t_id 2 are taken as acronyms, stored as found without lowercasing. Each is added
	 * together with a plural form, so "CT" adds both "CT" and "CTs".
	 */
	public static Set<String> loadAcronyms() {		
		Set<String> set = new HashSet<String>();
		
		ResultSet rs = null;	
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "select concept_id, str from qpe_term_type where t_id=2 ";
		
		try {
			conn = DBConnectionManager.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				set.add(rs.getString(2));
				
				// also plural form
				set.add(rs.getString(2) + "s");
			}
			LOGGER.info("loaded acronyms, count=" + set.size());
			
		} catch (Exception e) {
			LOGGER.error("failed to load acronyms: " + sql + "; " + e, e);			
		} finally {
			JDBCUtil.close(rs);
			JDBCUtil.close(ps);
			JDBCUtil.close(conn);
		}
		
		return set;
	}

	/**
	 * Only the second column of lines with exactly two columns is kept; lines are neither trimmed
	 * nor lowercased before the blank and "#" checks. A missing file logs a message and returns an
	 * empty set.
	 */
	public static Set<String> loadAdditionalAcronyms(File file) {		
		Set<String> set = new HashSet<String>();
		
		try {
			if (file.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line;

				while ((line = reader.readLine()) != null) {
					if (line.equals("") || line.startsWith("#"))
						continue;

					String [] tokens = ConceptAnalyzer.tab_pattern.split(line);
					if (tokens.length == 2) {
						set.add(tokens[1].trim());
					}
				}

				reader.close();			
				LOGGER.info("loaded additional acronyms, count=" + set.size());
			} else {
				LOGGER.info("file not found:" + file.getCanonicalPath());
			}
		} catch (Exception e) {
			LOGGER.error("error in loading additional acronyms from file", e);
		}
		
		return set;
	}
	
	/**
	 * Read as UTF-8 without trimming or lowercasing. StringUtils.split treats a run of tabs as one
	 * separator, so a line with a single token throws at pair[1]; the catch stops loading there
	 * and keeps the entries read before it.
	 */
	private static Map<String, String> loadTermTransformations(File file) {
		Map<String, String> termTransforms = new HashMap<String, String>();
		
		BufferedReader reader = null;
		try {
			if (file.exists()) {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line;

				while ((line = reader.readLine()) != null) {
					if (StringUtils.isEmpty(line) || line.startsWith("#")) {
						continue;
					}
					String[] pair = StringUtils.split(line, "\t");
					termTransforms.put(pair[0], pair[1]);
				}
				LOGGER.info("loaded term transformations, count=" + termTransforms.size());
			} else {
				LOGGER.info("file not found:" + file.getCanonicalPath());
			}
		} catch (Exception e) {
			LOGGER.error("error loading term transformations from file", e);
		} finally {
			IOUtils.closeQuietly(reader);
		}
		
		return termTransforms;
	}
	
	// load British spelling corrections from one file, separated by [section]
	private static List<Object> loadBritishToAmericanTransformations(File file) {
		Set<String> protWords = new HashSet<String>();
		List<Object> britRules = new ArrayList<Object>();
		Map<String, String> wordRules = new HashMap<String, String>();
		Map<String, String> prefixRules = new HashMap<String, String>();
		Map<String, String> infixRules = new HashMap<String, String>();
		Map<String, String> suffixRules = new HashMap<String, String>();
		
		BufferedReader reader = null;
		try {
			if (file.exists()) {
				reader = new BufferedReader(new FileReader(file));
				String line = null;
				String section = null;
				
				while ((line = reader.readLine()) != null) {
					if (StringUtils.isEmpty(line) || line.startsWith("#")) {
						continue;
					}
					// A line wrapped in brackets switches the section, so "[word_rules]" sets
					// section to "word_rules".
					if (line.startsWith("[") && line.endsWith("]")) {
						section = line.substring(1, line.length() - 1);
						continue;
					}
					
					// Protected lines keep only their first tab column, so any trailing notes
					// after a tab are dropped.
					if ("protected".equals(section)) {						
						if (line.contains("\t"))
						    line = StringUtils.split(line, "\t")[0];
						protWords.add(line);
						continue;
					}
					
					if ("word_rules".equals(section)) {
						String[] cols = StringUtils.split(line, "\t");
						wordRules.put(StringUtils.trim(cols[0]), StringUtils.trim(cols[1]));
						continue;
					}
					
					if ("prefix_rules".equals(section)) {
						String[] cols = StringUtils.split(line, "\t");
						prefixRules.put(StringUtils.trim(cols[0]), StringUtils.trim(cols[1]));
						continue;
					}
					
					if ("suffix_rules".equals(section)) {
						String[] cols = StringUtils.split(line, "\t");
						suffixRules.put(StringUtils.trim(cols[0]), StringUtils.trim(cols[1]));
						continue;
					}
					
					if ("infix_rules".equals(section)) {
						String[] cols = StringUtils.split(line, "\t");
						infixRules.put(StringUtils.trim(cols[0]), StringUtils.trim(cols[1]));
						continue;
					}
				}
			} else {
				// A missing file is logged, but the five empty collections are still returned, so
				// the static block's size check passes and the defaults become empty sets and
				// maps.
				LOGGER.error("file not found: " + file.getCanonicalPath());
			}
			
			LOGGER.info("loaded " + protWords.size() + " protected words, "
					+ wordRules.size() + " word rules, "
					+ prefixRules.size() + " prefix rules, "
					+ infixRules.size() + " infix rules and "
					+ suffixRules.size() + " suffix rules for "
					+ "British to American spelling corrections");
			
			// This add order must match the index casts in the static block; swapping two adds
			// would assign, for example, prefix rules to the infix field.
			britRules.add(protWords);
			britRules.add(wordRules);
			britRules.add(prefixRules);
			britRules.add(infixRules);
			britRules.add(suffixRules);
			
				
		} catch (Exception e) {
			LOGGER.error("error loading british to american spelling rules from file", e);
		} finally {
			IOUtils.closeQuietly(reader);
		}
		
		
		return britRules;
	}
	
}
