/*
 * Builds, loads and serves a map from normalized term strings to lists of concept IDs, for both
 * query expansion and indexing. In build mode, terms come from a database query and are normalized
 * with the search and indexing analyzers. They are split into common, search-only, indexing-only
 * and foreign maps, which are written as tab-separated files with a report of ambiguous terms, and
 * the results can be copied into ehcache. In lookup mode, getInstance constructs the singleton and
 * then runs init, which loads those files (or relies on the KBManager caches) and then the
 * spelling corrections. Lookups merge the common map with the search or indexing map, or use the
 * foreign map for other languages, and fall back to the misspelling map when nothing is found.
 */
package com.selrilin.query.kb;

import com.selrilin.query.Utils;
import com.selrilin.query.rule.ambi.AmbiRuleFactory;
import com.selrilin.query.rule.ambi.TermSD;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Lookup code gets its instance from getInstance, which runs init after construction; main's build
 * path constructs directly and never calls init, so the lookup maps stay empty while
 * createSynonymConceptMap fills the build maps declared further down.
 */
public class SynonymConceptMap implements ISynonymConceptMap {
	private static final Logger LOGGER = Logger.getLogger(SynonymConceptMap.class);

	/**
	 * Static, so every constructor call overwrites it; the exclusion file, spelling file and
	 * version file resolve against the taxonomy of the most recently constructed instance.
	 */
	private static File kbdir;
	/**
	 * Used as the JDBC fetch size for term queries and handed to ConceptRanker when writing map
	 * files; statement_cache_size overrides it.
	 */
	private int db_cache_size = 10000;
	/**
	 * Result columns are read by position: 1 concept ID, 2 term string, and in
	 * analyzeSynonymsFromDB, 3 language ID.
	 */
	private String sql_terms;
	/**
	 * Read only for non-1 language lookups: when true, the common and diff maps are consulted
	 * after the foreign map.
	 */
	private boolean useEnglishTerm;
	private String map_file_path;
	private File map_file;
	/**
	 * useCache sends lookups and edits to the KBManager caches instead of the in-memory maps and
	 * skips loading map files; makeCache makes createSynonymConceptMap copy its output into those
	 * caches.
	 */
	private boolean useCache;
	private boolean makeCache;
	/**
	 * Caps records read by the file and database loops, but is checked only every 100000 records;
	 * the default never stops a loop.
	 */
	private int recordMax = Integer.MAX_VALUE; // default

	/**
	 * Normalized term to concept IDs valid for both search and indexing; filled from map_file.
	 */
	private Map<String, List<String>> syn_map = new ConcurrentHashMap<String, List<String>>();
	private Cache syn_map_cache;

	// map for search engine
	private boolean createDiffMap = false;
	/**
	 * Search-only entries, where the search normalization of a term differs from its indexing
	 * normalization; search lookups append them after the common entries.
	 */
	private Map<String, List<String>> se_syn_map = new ConcurrentHashMap<String, List<String>>();
	private File se_map_file;
	private Cache se_syn_map_cache;

	// map for indexing
	private Map<String, List<String>> inx_syn_map = new ConcurrentHashMap<String, List<String>>();
	/**
	 * Indexing counterpart of se_syn_map, keyed by the indexing analyzer's normalization.
	 */
	private File inx_map_file;
	private Cache inx_syn_map_cache;

	// a map for normalized mispelled phrases to correct concepts
	private Map<String, List<String>> mis_syn_map = new ConcurrentHashMap<String, List<String>>();

	// map for foreign language term to concept
	private File foreign_map_file;
	/**
	 * Loaded in init even in cache mode, because no cache is ever built for it.
	 */
	private Map<String, List<String>> foreign_syn_map = new ConcurrentHashMap<String, List<String>>();

	private String syn_sel = "all";
	/**
	 * When false, both output methods drop every key that has more than one concept ID.
	 */
	private boolean includeAmbi = true;
	/**
	 * Normalizes raw lookup text, spelling corrections, exclusions and every language-1 term
	 * during a build.
	 */
	private ConceptAnalyzer analyzer; // for search engine!!!

	private ConceptAnalyzer indexAnalyzer;

	/**
	 * Gets an entry only for the primary language, and only when that is not 1, so any other
	 * language ID finds no analyzer here.
	 */
	private Map<Integer, ConceptAnalyzer> analyzerMap = new HashMap<Integer, ConceptAnalyzer>();
	private Map<Integer, ConceptAnalyzer> indexAnalyzerMap = new HashMap<Integer, ConceptAnalyzer>();

	private static SynonymConceptMap _instance;

	/**
	 * If any step throws, the exception is logged and construction stops there, leaving later
	 * fields null or at their defaults.
	 */
	protected SynonymConceptMap() {
		try {
			Config config = Config.getConfig("qe");
			LOGGER.info("config dir=" + Config.getConfigDir());

			db_cache_size = config.getValueAsInt("statement_cache_size", db_cache_size);

			// 1. if it using other taxonomies
			// 1.1 terms maybe different for each source
			// 1.2 kb_dir is different for each take term file & phrase type (e.g. se & ci)

			String taxon = Utils.getTaxonomyCode();
			int langId = Utils.getPrimaryLanguageId();

			// The default taxonomy reads kb_dir and the term SQL from the "qe" config; any other
			// code reads them from "qe-<code>", which is the only way useEnglishTerm can become
			// true.
			if (taxon == null || "us".equalsIgnoreCase(taxon)) {
				// use default
				kbdir = new File(config.getValue("kb_dir"));
				sql_terms = config.getValue("tx_sql_terms");

				LOGGER.info("default taxonomy, kb_dir=" + kbdir);
			} else {
				kbdir = new File(Config.getConfig("qe-" + taxon).getValue("kb_dir"));
				sql_terms = Config.getConfig("qe-" + taxon).getValue("tx_sql_terms");
				useEnglishTerm = Config.getConfig("qe-" + taxon).getValueAsBoolean("map_english_term", false);

				LOGGER.info("taxonomy=" + taxon + " lng_id=" + langId + " use-english-term=" + useEnglishTerm
						+ " kb_dir=" + kbdir);
			}

			if (!kbdir.exists()) {
				kbdir.mkdir();
			}

			// common maps
			map_file = new File(kbdir, config.getValue("synonym_concept_file"));
			// The canonical path is kept only for getParams output.
			map_file_path = map_file.getCanonicalPath();

			// for search engine
			String semapf = config.getValue("se_synonym_concept_file");
			if (semapf != null) {
				se_map_file = new File(kbdir, semapf);
			}
			analyzer = AnalyzerHelper.createQueryConceptAnalyzer(1);

			LOGGER.info("Query analyzer for search engine: " + analyzer.getParams());

			// Language 1 is always served by the analyzer field, so a second search analyzer is
			// made only for a different primary language.
			if (langId != 1) {
				ConceptAnalyzer ca = AnalyzerHelper.createQueryConceptAnalyzer(langId);
				analyzerMap.put(langId, ca);
			}

			// for indexer
			String inxmapf = config.getValue("ci_synonym_concept_file");
			if (inxmapf != null) {
				inx_map_file = new File(kbdir, inxmapf);
			}

			indexAnalyzer = AnalyzerHelper.createIndexerConceptAnalyzer(1);
			LOGGER.info("Query analyzer for indexing: " + indexAnalyzer.getParams());

			if (langId != 1) {
				ConceptAnalyzer ca = AnalyzerHelper.createIndexerConceptAnalyzer(langId);
				indexAnalyzerMap.put(langId, ca);
			}

			// Diff maps exist only when both the search and the indexing file names are
			// configured; otherwise addSynId puts every language-1 term in the common map.
			if (semapf != null && inxmapf != null) {
				createDiffMap = true;
			}

			// foreign language map for indexing(mapping is the same for query and indexing)
			String fmapf = config.getValue("synonym_concept_file_foreign");
			if (fmapf != null) {
				foreign_map_file = new File(kbdir, fmapf);
			}

			// data shared by instances of SynonymConceptMap, held by KBManager
			useCache = KBManager.get().useCacheOrNot();
			makeCache = KBManager.get().makeCacheOrNot();
			recordMax = KBManager.get().getMaxRecord();
			if (useCache || makeCache) {
				// maps
				syn_map_cache = KBManager.get().getSynMapCache();
				se_syn_map_cache = KBManager.get().getSynMapSearchCache();
				inx_syn_map_cache = KBManager.get().getSynMapIndexCache();
			}
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}

	/**
	 * Order matters: spelling corrections load last because each one is kept only if its corrected
	 * form is already a key of the common map or cache.
	 */
	private void init() {
		try {
			if (useCache) {
				// skip loading files if USE CACHE;
				LOGGER.info("USE CACHE for syn map!");
			} else {
				// The search diff map is loaded only when the common map file exists, while the
				// indexing diff map is loaded either way.
				if (map_file.exists()) {
					// common maps for search engine and indexer
					loadSynonymConceptMap(map_file, syn_map);

					// map for search engine
					if (se_map_file != null) {
						if (se_map_file.exists()) {
							loadSynonymConceptMap(se_map_file, se_syn_map);
						} else {
							LOGGER.error("missing diff synonym concept map for searcher - "
									+ se_map_file.getCanonicalPath());
						}
					}
				} else {
					LOGGER.error("missing synonym concept map - " + map_file.getCanonicalPath());
				}

				// map for indexer
				if (inx_map_file != null) {
					if (inx_map_file.exists()) {
						loadSynonymConceptMap(inx_map_file, inx_syn_map);
					} else {
						LOGGER.error("missing diff synonym concept map for indexer - "
								+ inx_map_file.getCanonicalPath());
					}
				}
			}

			// foreign language map for indexing(mapping is the same for query and indexing)
			if (foreign_map_file != null && foreign_map_file.exists()) {
				loadSynonymConceptMap(foreign_map_file, foreign_syn_map);
			}

			// spelling corrections are not cached
			loadSpellingCorrections();
		} catch (Exception e) {
			LOGGER.error("failed to create synonym concept map: " + e, e);
		}
	}

	// for query expansions
	public static synchronized SynonymConceptMap getInstance() {
		// The method is synchronized and init runs before it returns, so concurrent callers wait
		// until loading finishes.
		if (_instance == null) {
			_instance = new SynonymConceptMap();
			_instance.init();
		}

		return _instance;
	}

	public String getParams() {
		return "Map: " + map_file_path + ", synonyms=" + syn_sel + ", allowAambiguousTerms=" + includeAmbi
				+ "; Analyzer: " + analyzer.getParams();
	}

	/**
	 * Returns only common-map keys; search, indexing, foreign and misspelling keys are not
	 * included.
	 */
	public List<String> getSynonyms() {
		if (useCache) {
			return syn_map_cache.getKeys();
		} else {
			return new ArrayList<String>(syn_map.keySet());
		}
	}

	public ConceptAnalyzer getAnalyzer() {
		return analyzer;
	}

	public void setAnalyzer(ConceptAnalyzer a) {
		analyzer = a;
	}

	/**
	 * Normalizes raw text with the search analyzer and looks it up as language 1; a null argument
	 * or any analysis exception yields null.
	 */
	public List<String> getConcepts(String syn) {
		if (syn != null) {
			try {
				String norm = analyzer.normalizeString(analyzer.prefilter(syn));
				return getConceptsForNormalizedSynonym(norm);
			} catch (Exception e) {
				LOGGER.error(e + "; error in looking up map for " + syn, e);
			}
		}

		return null;
	}

	public List<String> getConcepts(String syn, int lng_id) {
		if (syn != null) {
			try {
				String norm = syn;
				// Only the primary language gets an analyzerMap entry in the constructor; for any
				// other non-1 ID, ca is null, the resulting exception is caught below, and the
				// method returns null.
				if (lng_id != 1) {
					ConceptAnalyzer ca = analyzerMap.get(lng_id);
					norm = ca.normalizeString(ca.prefilter(syn));
				} else {
					norm = analyzer.normalizeString(analyzer.prefilter(syn));
				}

				return getConceptsForNormalizedSynonym(norm, lng_id);
			} catch (Exception e) {
				LOGGER.error(e + "; error in looking up map for " + syn, e);
			}
		}

		return null;
	}

	@Override
	public List<String> getConceptsForNormalizedSynonym(String syn) {
		return getConceptsForNormalizedSynonym(syn, 1);
	}

	/**
	 * Cache mode: for a non-English lookup the foreign map comes first; the common cache and the
	 * given diff cache (search or indexing) are read for English, or when map_english_term is set.
	 */
	private void addCachedConcepts(List<String> l, String syn, int lng_id, Cache diff_cache) {
		if (lng_id != 1 && foreign_syn_map.containsKey(syn)) {
			l.addAll(foreign_syn_map.get(syn));
		}

		if (lng_id == 1 || useEnglishTerm) {
			if (syn_map_cache.get(syn) != null) {
				l.addAll((List<String>) syn_map_cache.get(syn).getValue());
			}

			if (diff_cache.get(syn) != null) {
				l.addAll((List<String>) diff_cache.get(syn).getValue());
			}
		}
	}

	/**
	 * The key must already be normalized for the given language. Results are concatenated into a
	 * new list: for language 1, common then search diff; otherwise foreign, then common and search
	 * diff if useEnglishTerm is set. For example, with lng_id 2 and map_english_term off, only
	 * foreign_syn_map is read, so an ID found in two maps appears twice.
	 */
	@Override
	public List<String> getConceptsForNormalizedSynonym(String syn, int lng_id) {
		if (syn == null) {
			return null;
		}

		List<String> l = new LinkedList<String>();
		// In cache mode the same merge reads the common cache and the search diff cache instead of
		// the maps.
		if (useCache) {
			addCachedConcepts(l, syn, lng_id, se_syn_map_cache);
		} else {
			if (lng_id == 1) {
				if (syn_map.containsKey(syn)) {
					l.addAll(syn_map.get(syn));
				}

				if (se_syn_map.containsKey(syn)) {
					l.addAll(se_syn_map.get(syn));
				}
			} else {
				if (foreign_syn_map.containsKey(syn)) {
					l.addAll(foreign_syn_map.get(syn));
				}

				if (useEnglishTerm) {
					// TODO _ check synonym.tab file
					if (syn_map.containsKey(syn)) {
						l.addAll(syn_map.get(syn));
					}

					if (se_syn_map.containsKey(syn)) {
						l.addAll(se_syn_map.get(syn));
					}
				}
			}

		}

		// mis_syn_map.get returns null when there is no correction; in memory mode the list it
		// returns is the same object as the corrected term's common-map list.
		if (l.size() > 0) {
			return l;
		} else {
			// return misspelled syn
			return mis_syn_map.get(syn);
		}

	}

	/**
	 * Only the common, search diff and misspelling maps are checked, so a key present only in the
	 * indexing or foreign map reports false.
	 */
	public boolean hasNormalizedSynonym(String norm_syn) {
		if (useCache) {
			if (syn_map_cache.get(norm_syn) != null || se_syn_map_cache.get(norm_syn) != null
					|| mis_syn_map.get(norm_syn) != null) {
				return true;
			}
		} else {
			if (syn_map.containsKey(norm_syn) || se_syn_map.containsKey(norm_syn) || mis_syn_map.containsKey(norm_syn)) {
				return true;
			}
		}

		return false;
	}

	public boolean addSynonym(String syn, String con_id) {
		try {
			String norm = analyzer.normalizeString(analyzer.prefilter(syn));
			return addNormalizedSynonym(norm, con_id);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only a brand-new non-empty key is added, with a single ID; an existing key, even with a
	 * different ID, is left unchanged and false is returned.
	 */
	public boolean addNormalizedSynonym(String norm_syn, String con_id) {
		if (norm_syn != null && norm_syn.length() > 0) {
			if (useCache) {
				if (syn_map_cache.get(norm_syn) == null) {
					// 2: mostly contain one con_id;
					List<String> idlist = new ArrayList<String>(2);
					idlist.add(con_id);
					syn_map_cache.put(new Element(norm_syn, idlist));

					return true;
				}
			} else {
				if (!syn_map.containsKey(norm_syn)) {
					// 2: mostly contain one con_id;
					List<String> idlist = new ArrayList<String>(2);
					idlist.add(con_id);
					syn_map.put(norm_syn, idlist);

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Cache mode removes the key from both the common and search caches. Memory mode removes it
	 * from the common map if present, otherwise from the search map, never both. Misspelling
	 * entries that point at the removed list keep returning it.
	 */
	public boolean removeSynonym(String syn) {
		try {
			String norm = analyzer.normalizeString(analyzer.prefilter(syn));

			if (useCache) {
				boolean b1 = syn_map_cache.remove(norm);
				boolean b2 = se_syn_map_cache.remove(norm);

				if (b1 || b2) {
					return true;
				}
			} else {
				if (syn_map.containsKey(norm)) {
					return syn_map.remove(norm) != null;
				} else if (se_syn_map.containsKey(norm)) {
					return se_syn_map.remove(norm) != null;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Uses the one-argument normalizeString, unlike the loaders further down, which pass true.
	 */
	public boolean addSpellingCorrection(String term, String correct) {
		try {
			String norm_term = analyzer.normalizeString(analyzer.prefilter(term));
			String norm_correct = analyzer.normalizeString(analyzer.prefilter(correct));

			return addNormalizedSpellingCorrection(norm_term, norm_correct);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The first correction for a term wins, and the corrected form must be a common-map key.
	 * Example: with "b" mapped to [c1], adding "a"->"b" makes lookups of "a" return [c1] whenever
	 * no map has an entry for "a".
	 */
	public boolean addNormalizedSpellingCorrection(String norm_term, String norm_correct) {
		if (norm_term != null && norm_term.length() > 0 && norm_correct != null && norm_correct.length() > 0
				&& !mis_syn_map.containsKey(norm_term)) {

			if (useCache) {
				if (syn_map_cache.get(norm_correct) != null) {
					mis_syn_map.put(norm_term, (List<String>) syn_map_cache.get(norm_correct).getValue());
					return true;
				}
			} else {
				if (syn_map.containsKey(norm_correct)) {
					mis_syn_map.put(norm_term, syn_map.get(norm_correct));
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * Returns the removed list, or null when the term was absent or normalization threw.
	 */
	public List<String> removeSpellingCorrection(String term) {
		try {
			// note: only mispelled term should be removed;
			String norm = analyzer.normalizeString(analyzer.prefilter(term));
			return mis_syn_map.remove(norm);
		} catch (Exception e) {
			return null;
		}
	}

	public ConceptAnalyzer getIndexingAnalyzer() {
		return indexAnalyzer;
	}

	public void setIndexingAnalyzer(ConceptAnalyzer a) {
		indexAnalyzer = a;
	}

	public List<String> getIndexingConceptsForNormalizedSynonym(String syn) {
		return getIndexingConceptsForNormalizedSynonym(syn, 1);
	}

	// currently include ambiguous terms
	public List<String> getIndexingConceptsForNormalizedSynonym(String syn, int lng_id) {
		// Same merge and misspelling fallback as the search lookup, but with the indexing diff map
		// or cache in place of the search one.
		if (syn == null) {
			return null;
		}

		List<String> l = new LinkedList<String>();
		if (useCache) {
			addCachedConcepts(l, syn, lng_id, inx_syn_map_cache);
		} else {
			if (lng_id == 1) {
				if (syn_map.containsKey(syn)) {
					l.addAll(syn_map.get(syn));
				}

				if (inx_syn_map.containsKey(syn)) {
					l.addAll(inx_syn_map.get(syn));
				}
			} else {
				if (foreign_syn_map.containsKey(syn)) {
					l.addAll(foreign_syn_map.get(syn));
				}

				if (useEnglishTerm) {
					// TODO _ check synonym.tab file
					if (syn_map.containsKey(syn)) {
						l.addAll(syn_map.get(syn));
					}

					if (inx_syn_map.containsKey(syn)) {
						l.addAll(inx_syn_map.get(syn));
					}
				}
			}
		}

		if (l.size() > 0) {
			return l;
		} else {
			// return misspelled syn
			return mis_syn_map.get(syn);
		}
	}

	/**
	 * Each line is "term<TAB>count<TAB>id…", the layout written by the output methods; the count
	 * column is skipped. Example: "heart attack\t2\tc1\tc2" gives key "heart attack" with [c1, c2]
	 * and counts as ambiguous. The whole line is lowercased, IDs included.
	 */
	private void loadSynonymConceptMap(File file, Map<String, List<String>> smap) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			String[] tokens;

			int amb_count = 0;
			int rec = 0;
			while ((line = reader.readLine()) != null) {
				line = line.trim().toLowerCase();
				if (!line.equals("") && !line.startsWith("#")) {
					// StringUtils.split treats consecutive tabs as one separator, so an empty
					// column disappears and the later columns shift left.
					tokens = StringUtils.split(line, '\t');
					String syn = tokens[0];

					List<String> list = new ArrayList<String>(tokens.length);
					for (int i = 2; i < tokens.length; i++) {
						list.add(tokens[i]);
					}

					// A later line with the same key replaces the earlier list; a line with no tab
					// maps its key to an empty list.
					smap.put(syn, list);
					if (list.size() > 1) {
						amb_count++;
					}
				}

				// test code
				if (rec++ % 100000 == 0) {
					LOGGER.debug("synonyms=" + rec);
					if (rec > recordMax) {
						LOGGER.warn("!!!TEST STOP!!!");
						break;
					}
				}
			}

			reader.close();
			LOGGER.info("loaded synonym concept map - " + file.getCanonicalPath() + ", count: " + smap.size()
					+ ", ambiguous: " + amb_count);
		} catch (Exception e) {
			LOGGER.error("error: " + e, e);
		}
	}

	/**
	 * A configured spelling_file takes precedence; without one, corrections come from the database
	 * table.
	 */
	private void loadSpellingCorrections() {
		String misp_file = Config.getConfig("qe").getValue("spelling_file");
		if (misp_file != null) {
			// new feature - import spelling correction from a file
			File mis_file = new File(kbdir, misp_file);

			loadSpellingCorrectionsFile(mis_file);
		} else {
			// old feature - import spelling correction from the spelling correction table
			loadSpellingCorrectionsTable();
		}
	}

	private void loadSpellingCorrectionsFile(File mis_file) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(mis_file));
			String line;
			String[] tokens;

			while ((line = reader.readLine()) != null) {
				line = line.trim().toLowerCase();
				if (line.equals("") || line.startsWith("#")) {
					continue;
				}

				tokens = StringUtils.split(line, '\t');
				// Lines with fewer than two columns are ignored, and a later line for the same
				// misspelling overwrites the earlier one.
				if (tokens.length >= 2) {
					String mispelled = analyzer.normalizeString(analyzer.prefilter(tokens[0]), true);
					String correct = analyzer.normalizeString(analyzer.prefilter(tokens[1]), true);

					// A correction is kept only if its corrected form is a common-map key, so
					// terms that exist only in the search map cannot be targets.
					if (useCache) {
						if (syn_map_cache.get(correct) != null) {
							mis_syn_map.put(mispelled, (List<String>) syn_map_cache.get(correct).getValue());
						}
					} else {
						if (syn_map.containsKey(correct)) {
							mis_syn_map.put(mispelled, syn_map.get(correct));
						}
					}
				}
			}

			reader.close();
			LOGGER.info("loaded mispelled terms - " + mis_file.getCanonicalPath() + ", corrected: "
					+ mis_syn_map.size());
		} catch (Exception e) {
			LOGGER.error("error: " + e, e);
		}
	}

	private void loadSpellingCorrectionsTable() {
		try {
			new SpellingCorrectionMgr();
			Map<String, String> map = SpellingCorrectionMgr.loadSpellingCorrectionTable();

			for (String term : map.keySet()) {
				String correction = map.get(term);

				// Same normalization and common-map rule as the file loader.
				String mispelled = analyzer.normalizeString(analyzer.prefilter(term), true);
				String correct = analyzer.normalizeString(analyzer.prefilter(correction), true);

				if (useCache) {
					if (syn_map_cache.get(correct) != null) {
						mis_syn_map.put(mispelled, (List<String>) syn_map_cache.get(correct).getValue());
					}
				} else {
					if (syn_map.containsKey(correct)) {
						mis_syn_map.put(mispelled, syn_map.get(correct));
					}
				}
			}

			LOGGER.info("loaded mispelled terms: " + mis_syn_map.size());
		} catch (Exception e) {
			LOGGER.error("error: " + e, e);
		}
	}

	/**
	 * Scans every term returned by sql_terms and collects those containing token as a whole word,
	 * case-insensitively.
	 */
	public Map<String, String> findSynonymsIncludingToken(String token) {
		// syn->conceptID
		Map<String, String> affected_map = new HashMap<String, String>();

		String dbcf = Config.getConfig("qe").getValue("database_cf");
		Config db_config = Config.getConfig(dbcf);
		Connection dbConn = Utils.getDB(db_config);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// token goes into the pattern unquoted, so it is read as a regular expression; with \b
			// on both sides, "cp" matches "cp test" but not "cpx".
			Pattern token_pattern = Pattern.compile("\\b" + token + "\\b", Pattern.CASE_INSENSITIVE);
			Matcher m = null;

			ps = dbConn.prepareStatement(sql_terms);
			rs = ps.executeQuery();
			rs.setFetchSize(db_cache_size);
			while (rs.next()) {
				String id = rs.getString(1);
				String str = rs.getString(2);

				// slow
				m = token_pattern.matcher(str);
				if (m.find()) {
					// Keyed by the raw term string, so a term attached to several concepts keeps
					// only the ID of the last row read.
					affected_map.put(str, id);
				}
			}

			LOGGER.info(token + " affects syns: " + affected_map.size());

			rs.close();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("error in finding synonyms; " + e, e);
		} finally {
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}

		return affected_map;
	}

	// normalized_form-> id_set
	private Map<String, Set<String>> map = new HashMap<String, Set<String>>();
	/**
	 * Build-time maps from normalized key to ID set, filled by addSynId and written by
	 * createSynonymConceptMap: map is common, map_inx is indexing-only, map_se is search-only and
	 * fmap is foreign; sets drop repeated IDs.
	 */
	private Map<String, Set<String>> map_inx = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> map_se = new HashMap<String, Set<String>>();
	/**
	 * Static: concept ID to normalized synonyms that must not map to it; shared by all instances
	 * and by the static shouldExcludeSynonym, and entries accumulate across loads.
	 */
	private static Map<String, Set<String>> excludedConSyns = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> fmap = new HashMap<String, Set<String>>(); // foreign lang
	/**
	 * For every common-map key, the raw term/ID pairs that produced its IDs; feeds the .amb
	 * report.
	 */
	private Map<String, Set<SynId>> amb_map = new HashMap<String, Set<SynId>>();

	/**
	 * Build counters: dup counts the same ID seen again under a key, amb counts extra IDs added to
	 * an existing key, ghost counts empty normalizations and excl counts excluded pairs.
	 */
	private int dup = 0;
	private int amb = 0;
	private int ghost = 0;
	private int excl = 0;

	/**
	 * Refuses to run if map_file exists. It then loads the taxonomy and the exclusions, analyzes
	 * the database terms, writes the .amb report and the map files, and optionally fills the
	 * caches.
	 */
	public void createSynonymConceptMap(File analysis_dir) throws Exception {
		if (map_file.exists()) {
			throw new RuntimeException("stop! map file already exists - " + map_file.getCanonicalPath());
		}

		if (analysis_dir == null || !analysis_dir.exists()) {
			analysis_dir = kbdir;
		}

		LOGGER.info("creating synonym concept map ...");
		Config config = Config.getConfig("qe");
		String dbcf = config.getValue("database_cf");
		Config db_config = Config.getConfig(dbcf);

		// load all concepts before loading synonyms
		ConceptTaxon.getInstance();
		// Exclusions must be loaded before the analysis, because addSynId consults
		// shouldExcludeSynonym for every term.
		loadExcludedConceptSynonyms();

		analyzeSynonymsFromDB(db_config, this.amb_map);

		// output all ambiguous mappings
		try {
			File ambfile = new File(analysis_dir, map_file.getName() + ".amb");
			LOGGER.info("writing ambiguous synonym-concept map to " + ambfile.getCanonicalPath());
			BufferedWriter ambwriter = new BufferedWriter(new FileWriter(ambfile));

			String norm_str;
			String con_name;
			Set<SynId> synid_set;
			CTNode cn;
			int token;
			String normline;
			ambwriter.write("#ambi-count \ttokens \tnorm-term \tterm \timuid \tconcept-name \twsd# \t" + getParams()
					+ "\n");
			String wsds;
			TermSD termSd;
			String wsdCheck;

			Map<String, TermSD> wsd_map = AmbiRuleFactory.get().getTermWsdMap();

			// amb_map has an entry for every common key, so single-ID keys are listed too; the
			// first column gives the number of IDs.
			for (String nstr : this.amb_map.keySet()) {
				norm_str = nstr;
				// wsdCheck is 1 when the term has a rule entry; otherwise a fresh TermSD supplies
				// the three numbers and the flag is 0.
				if (wsd_map.containsKey(norm_str)) {
					termSd = wsd_map.get(norm_str);
					wsdCheck = "1";
				} else {
					termSd = new TermSD(norm_str);
					wsdCheck = "0";
				}

				wsds = termSd.getSdNumForQuery() + "\t" + termSd.getSdNumForLinker() + "\t"
						+ termSd.getSdNumForIndexer();

				synid_set = this.amb_map.get(norm_str);
				for (SynId syn_id : synid_set) {

					// Counts the whitespace-separated words of the raw term, not of the normalized
					// key.
					token = StringUtils.split(syn_id.syn).length;

					cn = ConceptTaxon.getInstance().getConceptNode(syn_id.id);
					con_name = cn == null ? "" : cn.getConceptName();

					// Example: a key with two IDs produces two rows, both starting with "2", each
					// giving its own raw term, ID and concept name (empty if the taxonomy has no
					// node).
					normline = synid_set.size() + "\t" + token + "\t" + norm_str + "\t" + syn_id.syn + "\t" + syn_id.id
							+ "\t" + con_name + "\t" + wsds + "\t" + wsdCheck + "\n";

					ambwriter.write(normline);

				}
			}

			ambwriter.close();
			amb_map = null;
		} catch (Exception e) {
			LOGGER.error(e, e);
		}

		outputSynonymConceptMap(map, this.map_file);

		if (makeCache) {
			// put map into CACHE
			LOGGER.info("put syn_map into CACHE...");
			for (String syn : map.keySet()) {
				// Each set is copied into an ArrayList because lookups cast cache values to
				// List<String>.
				this.syn_map_cache.put(new Element(syn, new ArrayList<String>(map.get(syn))));
			}
		}

		// Each diff map is ranked with the analyzer that produced its keys.
		if (this.createDiffMap) {
			// for search
			outputDiffSynonymConceptMap(map_se, analyzer, this.se_map_file);

			if (makeCache) {
				// put se map into CACHE
				LOGGER.info("put se_syn_map into CACHE...");
				for (String syn : map_se.keySet()) {
					this.se_syn_map_cache.put(new Element(syn, new ArrayList<String>(map_se.get(syn))));
				}
			}

			// for indexing
			outputDiffSynonymConceptMap(map_inx, indexAnalyzer, this.inx_map_file);

			if (makeCache) {
				// put inx map into CACHE
				LOGGER.info("put inx_syn_map into CACHE...");
				for (String syn : map_inx.keySet()) {
					this.inx_syn_map_cache.put(new Element(syn, new ArrayList<String>(map_inx.get(syn))));
				}
			}
		}

		// foreign language map
		outputSynonymConceptMap(fmap, this.foreign_map_file);

		// The build maps are released, so this method can run only once per instance.
		map = null;
		map_se = null;
		map_inx = null;
		fmap = null;
	}

	/**
	 * Pairs a raw term with one concept ID; with no equals or hashCode, sets compare entries by
	 * identity, so every add creates a separate element.
	 */
	class SynId {
		protected String syn;
		protected String id;

		protected SynId(String s, String i) {
			this.syn = s;
			this.id = i;
		}
	}

	// should be loaded before health concept
	void loadExcludedConceptSynonyms() {
		// Each line is "conceptId<TAB>synonym…"; any failure only logs a warning, after which only
		// the stop-word rule excludes anything.
		String file = Config.getConfig("qe").getValue("txn_health_concept_syn_exclusion_file");
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(kbdir, file)));
			String line;
			String[] tokens;

			int count = 0;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.equals("") || line.startsWith("#")) {
					continue;
				}

				tokens = StringUtils.split(line, '\t');
				// A line with only a concept ID is ignored.
				if (tokens.length > 1) {
					Set<String> syns = excludedConSyns.get(tokens[0]);
					if (syns == null) {
						syns = new HashSet<String>();
						excludedConSyns.put(tokens[0], syns);
					}

					for (int i = 1; i < tokens.length; i++) {
						// should not use normalizeString(String), because we may overwrite some settings of analyzer;
						String norm = analyzer.normalizeString(analyzer.prefilter(tokens[i]), true);
						syns.add(norm);
						count++;
					}
				}
			}

			reader.close();
			LOGGER.info("loaded excluded synonyms: " + count);
		} catch (Exception e) {
			LOGGER.warn("failed to load file: " + file);
		}
	}

	// fills amb_map with syn IDs keyed by normalized string
	private void analyzeSynonymsFromDB(Config cf, Map<String, Set<SynId>> amb_map) {
		// Every row is added as is, and again in expanded form when TermExpansion returns one,
		// under the same ID and language.
		LOGGER.info("analyzing synonyms from DB... ");

		Connection dbConn = Utils.getDB(cf, true);
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			String id;
			String str;
			int lng_id = 1;

			int rec = 0;
			int exp = 0;
			LOGGER.debug(sql_terms);
			TermExpansion te = new TermExpansion();
			ps = dbConn.prepareStatement(sql_terms);
			rs = ps.executeQuery();
			rs.setFetchSize(db_cache_size);
			while (rs.next()) {
				id = rs.getString(1);
				str = rs.getString(2);
				lng_id = rs.getInt(3);

				addSynId(lng_id, str, id);

				// expanded term
				String expanded_term = te.expandTerm(str);
				if (expanded_term != null) {
					addSynId(lng_id, expanded_term, id);
					exp++;
				}

				// test code
				if (rec++ % 100000 == 0) {
					LOGGER.debug("synonyms=" + rec);
					if (rec > recordMax) {
						LOGGER.warn("!!!TEST STOP!!!");
						break;
					}
				}
			}

			LOGGER.info("term+synonym counts: record=" + rec + " expanded=" + exp + " common=" + map.size()
					+ " for-search=" + map_se.size() + " for-indexing=" + map_inx.size() + " ambiguous=" + amb
					+ " redundant=" + dup + " ghost=" + ghost + " excluded=" + excl + " foreign-map=" + fmap.size());

			rs.close();
			ps.close();

			// UMLS terms are added to the common map by UmlsManager directly, not through
			// addSynId, using the same connection before finally closes it.
			boolean loadUmls = Config.getConfig("qe").getValueAsBoolean("tx_load_umls", false);
			if (loadUmls) {
				// add UMLS terms
				UmlsManager um = UmlsManager.get();
				um.createSynonymMap(dbConn, analyzer, map);
			}
		} catch (Exception e) {
			LOGGER.error("error in analyzing synonyms in database; " + e, e);
		} finally {
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
	}

	/**
	 * Normalizes one term and files its ID into the common, search, indexing or foreign build map,
	 * updating the counters and amb_map.
	 */
	private void addSynId(int lng_id, String str, String id) throws Exception {
		String norm_str;

		// NORMALIZATION
		// using different analyzer for en and non-en
		if (lng_id == 1) {
			norm_str = this.analyzer.normalizeString(analyzer.prefilter(str));
		} else {
			System.out.println("non-english term: " + lng_id + " " + str + " " + id);
			// Only the primary language has an analyzer, so a term in any other non-1 language
			// is skipped here.
			ConceptAnalyzer ca = analyzerMap.get(lng_id);
			if (ca == null) {
				LOGGER.warn("no analyzer for language " + lng_id + ", skipped term: " + str);
				return;
			}
			norm_str = ca.normalizeString(ca.prefilter(str));
		}

		// An empty normalization counts as a ghost and is dropped.
		if (norm_str.length() == 0) {
			this.ghost++;
			return;
		}

		// exclude some nonsense concept-synonyms pairs
		if (shouldExcludeSynonym(id, str, norm_str)) {
			this.excl++;
			return;
		}

		// Example with diff maps on: if the search analyzer gives A and the indexing analyzer
		// gives B, the ID goes to map_se[A] and map_inx[B] and never to map; if both give A, the
		// common-map branch below handles it.
		if (lng_id == 1) {
			String norm_inx = indexAnalyzer.normalizeString(indexAnalyzer.prefilter(str));
			if (createDiffMap && !norm_str.equals(norm_inx)) {
				// Skipped when the common map already has this ID under the same key, so a merged
				// lookup does not list it twice.
				if (map.containsKey(norm_str) && map.get(norm_str).contains(id)) {
					// do nothing
				} else {
					// for search engine
					if (this.map_se.containsKey(norm_str)) {
						this.map_se.get(norm_str).add(id);
					} else {
						Set<String> set_se = new HashSet<String>();
						set_se.add(id);
						this.map_se.put(norm_str, set_se);
					}
				}

				if (map.containsKey(norm_inx) && map.get(norm_inx).contains(id)) {
					// do nothing
				} else {
					// for indexer
					if (this.map_inx.containsKey(norm_inx)) {
						this.map_inx.get(norm_inx).add(id);
					} else {
						Set<String> set_inx = new HashSet<String>();
						set_inx.add(id);
						this.map_inx.put(norm_inx, set_inx);
					}
				}
			} else {
				// common map
				if (map.containsKey(norm_str)) {
					// An ID already present counts as a duplicate; a new one makes the key
					// ambiguous and is recorded in amb_map.
					Set<String> id_set = map.get(norm_str);
					if (id_set.contains(id)) {
						this.dup++;
					} else {
						id_set.add(id);
						this.amb++;

						// save the synonym for ambiguity analysis
						Set<SynId> synid_set = amb_map.get(norm_str);
						synid_set.add(new SynId(str, id));
					}
				} else if (!this.map_se.containsKey(norm_str)) { // non-overlapping in all
					Set<String> id_set = new HashSet<String>();
					id_set.add(id);
					map.put(norm_str, id_set);

					// save the synonym for ambiguity analysis
					Set<SynId> synid_set = new HashSet<SynId>();
					synid_set.add(new SynId(str, id));
					amb_map.put(norm_str, synid_set);
				} else {
					// key already in the search diff map: keep the ID for search and indexing
					this.map_se.get(norm_str).add(id);
					Set<String> set_inx = this.map_inx.get(norm_str);
					if (set_inx == null) {
						set_inx = new HashSet<String>();
						this.map_inx.put(norm_str, set_inx);
					}
					set_inx.add(id);
				}
			}
		} else { // foreign
			// Foreign terms are only accumulated, with no diff split or ambiguity tracking.
			Set<String> id_set = fmap.get(norm_str);
			if (id_set == null) {
				id_set = new HashSet<String>();
				fmap.put(norm_str, id_set);
			}

			id_set.add(id);
		}
	}

	/**
	 * Compared case-sensitively with the first whitespace-separated word of the raw term, so "IF
	 * x" is excluded but "If x" is not.
	 */
	protected static Set<String> stops = new HashSet<String>(Arrays.asList("AND", "AS", "AT", "BE", "EG", "IE", "IF",
			"TH", "WAS"));
	protected static Pattern space_pattern = Pattern.compile("\\s+");

	/**
	 * Excludes a pair when the raw term starts with a stop word, or when the normalized form is
	 * listed for that concept in excludedConSyns.
	 */
	public static boolean shouldExcludeSynonym(String id, String syn, String norm) {
		String[] tokens = space_pattern.split(syn);

		if (tokens.length > 0 && stops.contains(tokens[0])) {
			LOGGER.debug("exclude: " + id + "\t" + syn);
			return true;
		}
		if (excludedConSyns.containsKey(id)) {
			Set<String> excl_syns = excludedConSyns.get(id);
			if (excl_syns.contains(norm)) {
				LOGGER.debug("exclude: " + id + "\t" + syn);
				return true;
			}
		}

		return false;
	}

	// the exclude concepts are: L001
	public static boolean shouldExcludeConcept(CTNode con) {
		// A concept missing from the taxonomy counts as excluded, so output files drop IDs that
		// have no node.
		if (con == null) {
			return true;
		}

		boolean is = false;
		List<String> stys = ConceptTaxon.getSemanticTypeCodes(con.getSemanticTypes());
		for (String sty : stys) {
			if (sty.equals("L001")) {
				is = true;
			}
		}

		return is;
	}

	// checks whether the concept has the L034 semantic type
	public static boolean isL034Concept(CTNode con) {
		// Unlike shouldExcludeConcept, a null node gives false.
		boolean is = false;
		if (con != null) {
			List<String> stys = ConceptTaxon.getSemanticTypeCodes(con.getSemanticTypes());
			for (String sty : stys) {
				if (sty.equals("L034")) {
					is = true;
				}
			}
		}

		return is;
	}

	/**
	 * Writes a "# params" header, then "key<TAB>count<TAB>ids" lines in hash order, the layout
	 * loadSynonymConceptMap reads. Example: {k=[c1]} gives "k\t1\tc1"; several IDs are filtered
	 * and ordered by ConceptRanker.
	 */
	private void outputSynonymConceptMap(Map<String, Set<String>> map, File file) {
		try {
			LOGGER.info("writing synonym-concept map to " + file.getCanonicalPath());
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));

			writer.write("# " + getParams() + "\n");
			ConceptTaxon ct = ConceptTaxon.getInstance();
			ConceptRanker ranker = new ConceptRanker(this.analyzer, db_cache_size);
			List<String> ids;
			CTNode con;
			int uniq = 0;
			int ambi = 0;
			int nonsense = 0;
			for (String key : map.keySet()) {
				ids = new ArrayList<String>(map.get(key));
				// uniq and ambi count keys before exclusion, so excluded keys are still counted.
				if (ids.size() == 1) {
					String id = ids.get(0);
					con = ct.getConceptNode(id);
					if (!shouldExcludeConcept(con)) {
						writer.write(key + "\t" + 1 + "\t" + id + "\n");
					}
					uniq++;
				} else if (ids.size() > 1 && this.includeAmbi) {
					List<CTNode> ctns = new ArrayList<CTNode>();
					List<String> selIds = new ArrayList<String>();
					for (String id : ids) {
						con = ct.getConceptNode(id);
						if (!shouldExcludeConcept(con)) {
							ctns.add(con);
							selIds.add(id);
						}
					}

					// A key whose concepts are all excluded is left out of the file entirely.
					if (selIds.size() > 0) {
						writer.write(key + "\t" + selIds.size() + "\t"
								+ ranker.rankTermConceptsToString(key, selIds) + "\n");
					}
					ambi++;
				}

			}

			LOGGER.info("number of synonyms mapped to concepts: unique=" + uniq + " ambiguous=" + ambi + " nonsense="
					+ nonsense);
			writer.close();
		} catch (Exception e) {
			LOGGER.error("error in outputing synonym concept map; " + e, e);
		}
	}

	/**
	 * Appends a tab after every ID: ["a","b"] gives "a\tb\t", and an empty list gives "".
	 */
	public static String idsToString(List<String> ids) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ids.size(); i++) {
			sb.append(ids.get(i) + "\t");
		}
		return sb.toString();
	}

	/**
	 * Same line format and exclusion rules as outputSynonymConceptMap, but the ranker uses the
	 * given analyzer and no counts are logged.
	 */
	private void outputDiffSynonymConceptMap(Map<String, Set<String>> dmap, ConceptAnalyzer ana, File file) {
		String f = null;
		try {
			f = file.getCanonicalPath();
			LOGGER.info("writing diff synonym-concept map to " + f);
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));

			writer.write("# " + getParams() + "\n");
			ConceptTaxon ct = ConceptTaxon.getInstance();
			ConceptRanker ranker = new ConceptRanker(ana, db_cache_size);
			List<String> ids;
			CTNode con;
			for (String key : dmap.keySet()) {
				ids = new ArrayList<String>(dmap.get(key));
				if (ids.size() == 1) {
					String id = ids.get(0);
					con = ct.getConceptNode(id);
					if (!shouldExcludeConcept(con)) {
						writer.write(key + "\t" + 1 + "\t" + id + "\n");
					}
				} else if (ids.size() > 1 && this.includeAmbi) {
					List<CTNode> ctns = new ArrayList<CTNode>();
					List<String> selIds = new ArrayList<String>();
					for (String id : ids) {
						con = ct.getConceptNode(id);
						if (!shouldExcludeConcept(con)) {
							ctns.add(con);
							selIds.add(id);
						}
					}

					if (selIds.size() > 0) {
						writer.write(key + "\t" + selIds.size() + "\t"
								+ ranker.rankTermConceptsToString(key, selIds) + "\n");
					}
				}

			}

			writer.close();
		} catch (Exception e) {
			LOGGER.error("error in outputing diff synonym concept map; " + e, e);
		}
	}

	/**
	 * Emits one line per concept, each repeating token, key and the list size; two concepts give
	 * two lines that both carry 2.
	 */
	public static String toAmbiOut(int token, String key, List<CTNode> cons) {
		StringBuffer sb = new StringBuffer();
		for (CTNode con : cons) {
			sb.append(token + "\t" + key + "\t" + cons.size() + "\t" + con.getConceptID() + "\t" + con + "\n");
		}
		return sb.toString();
	}

	/**
	 * With "-create dir" it builds the map files and updates the version file; with no arguments
	 * it loads the singleton and prints sample lookups.
	 */
	public static void main(String[] args) {
		String usage = "usage: SynonymConceptMap [-create analysis-dir ]\n" + "  -create      to create synonym concept map file\n";

		try {
			boolean create_map = false;
			String analysis_dir = null;
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-create")) {
					create_map = true;
					// "-create" must be followed by a directory; without one the index runs past
					// args, the exception is caught and usage is printed.
					analysis_dir = args[++i];
				}
			}

			// Both are initialized before any construction, because the constructor reads its
			// cache settings from KBManager.
			KBManager.init();
			TermTypeMap.init();

			if (create_map) {
				// Turning off useCache makes the build use in-memory maps; makeCache still decides
				// whether the caches are filled.
				KBManager.get().setUseCache(false);
				SynonymConceptMap scm = new SynonymConceptMap();

				File anadir = new File(analysis_dir);
				scm.createSynonymConceptMap(anadir);

				// kbdir was set by the constructor above, so the version file lands beside the new
				// map files.
				File version_file = new File(kbdir, "version");
				Utils.updateQEKBVersionFile(version_file);
			} else {
				SynonymConceptMap scm = SynonymConceptMap.getInstance();

				System.out.println(scm.getConcepts("cp"));
				System.out.println(scm.getConcepts("apraclonidine"));
				System.out.println(scm.getConcepts("latanoprost"));
				System.out.println(scm.getConcepts("cholestrol"));
				System.out.println(scm.getConcepts("menopause"));

			}

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(usage);
		}

	}

}
