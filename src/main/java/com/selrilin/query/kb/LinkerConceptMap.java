package com.selrilin.query.kb;

import com.selrilin.query.Utils;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * IMPORTANT: this is a SINGLETON, refer to common element across all taxonomy!
 * 
 * A map of linker names to concept IDs based on the synonym concept map
 * 
 */
public class LinkerConceptMap implements ISynonymConceptMap {
	
	private final static Logger LOGGER = Logger.getLogger(LinkerConceptMap.class);
	
	private int cache_size = 10000;
	
	/**
	 * buffer size for reading map files
	 */
	private static final int READ_BUFFER_SIZE = 1048576; 
	
	/**
	 * analyzer used to create the term-concept map
	 */
	private ConceptAnalyzer analyzer;
	
	/**
	 * query analyzers for foreign language support (non-English only)
	 */
	private Map<Integer, ConceptAnalyzer> analyzerMap = new HashMap<Integer, ConceptAnalyzer>();
	
	/**
	 * knowledge base directory (needed for linker map)
	 */
	private static File kbdir;
	
	/**
	 * SQL used to retrieve terms
	 */
	private String sql_terms;
	
	/**
	 * whether to map english names to foreign concept as well
	 */
	private boolean useEnglishTerm;
	
	/**
	 * map file name for creation
	 */
	private String file;
	
	/**
	 * map file - both input and output
	 */
	private File map_file;
	
	/**
	 * cache state
	 */
	private boolean useCache;
	
	private boolean makeCache;
	
	private int recordMax = Integer.MAX_VALUE;
	
	/**
	 * synonym map: synonym --> concept IDs
	 */
	private Map<String, List<String>> syn_map = new ConcurrentHashMap<String, List<String>>();
	
	/**
	 * synonym map from ehcache
	 */
	private Cache syn_map_cache;

	/**
	 * optional map file for multiple language support
	 */
	private File foreign_map_file;
	
	/**
	 * synonym map for foreign language: synonym --> concept IDs; lng_id excluded
	 */
	private Map<String, List<String>> foreign_syn_map = new ConcurrentHashMap<String, List<String>>();

	/**
	 * related configs 2 added to identify the map: analyzer params, synonym sources, ambiguous selection
	 */
	private String syn_sel = "none";
	private boolean includeAmbi = true;
	
	private static LinkerConceptMap _instance;
		 
	/**
	 * protected default constructor, setup configuration and analyzers
	 * 
	 */
	protected LinkerConceptMap() {
		try {
			Config config = Config.getConfig("qe");
			LOGGER.info("config dir=" + Config.getConfigDir()); //project named config dir
			
			String taxon;
			int langId;
			
			cache_size = config.getValueAsInt("statement_cache_size", cache_size);
			
			taxon=Utils.getTaxonomyCode();
			langId=Utils.getPrimaryLanguageId();
			// A null or "us" taxonomy reads "qe". Any other taxonomy reads "qe-<taxon>", and only
			// in that case can English terms be mapped to foreign concepts.
			if (taxon==null || "us".equalsIgnoreCase(taxon)) { // default
				kbdir = new File(config.getValue("kb_dir"));
				sql_terms = config.getValue("tx_sql_terms");
				LOGGER.info("default taxonomy, kb_dir=" + kbdir);
			} else {
				kbdir = new File(Config.getConfig("qe-" + taxon).getValue("kb_dir"));
				sql_terms = Config.getConfig("qe-" + taxon).getValue("tx_sql_terms");
				
				useEnglishTerm = Config.getConfig("qe-" + taxon)
								.getValueAsBoolean("map_english_term", false);
				LOGGER.info("taxonomy=" + taxon + " lng_id=" + langId + 
						" use-english-term=" + useEnglishTerm + " kb_dir=" + kbdir);
			}
			if(!kbdir.exists()) {
				// mkdir creates only one level, and its result is not checked.
				kbdir.mkdir();
			}
			
			file = config.getValue("concept_linker_file");
			if(file!=null) {
				map_file = new File(kbdir, file);
				
				/** set map state: include ambiguous terms, synonym selection name */
				includeAmbi = config.getValueAsBoolean("lcm_include_ambi", true);
				// These two settings identify the map and are written into its header by
				// getParams().
				syn_sel = config.getValue("lcm_include_syns");
			}
			
			/** optional foreign map */
			final String fmapf = config.getValue("concept_linker_file_foreign");
			if (null!=fmapf) {
				this.foreign_map_file = new File(kbdir,fmapf);
			}
			
			/** setup analyzer for all usage in this class */
			analyzer = AnalyzerHelper.createLinkerConceptAnalyzer();
			LOGGER.info("Linker analyzer: " + getParams());
			
			/** setup foreign analyzer if needed */
			if (langId != 1) {  
				ConceptAnalyzer ca = AnalyzerHelper.createQueryConceptAnalyzer(langId);
				analyzerMap.put(langId, ca);
			}  

			// KBManager.init() must already have run, or get() returns null and the exception is
			// only logged.
			recordMax = KBManager.get().getMaxRecord();
			useCache = KBManager.get().useCacheOrNot();
			makeCache = KBManager.get().makeCacheOrNot();
			
			// The cache is fetched when reading from it and also when building it.
			if(useCache || makeCache) syn_map_cache = KBManager.get().getLinkerSynMapCache();
		} catch (Exception e) {
			LOGGER.error(e, e); //can not afford to fail
		} 
	}
	
	/**
	 * Describe the map settings and analyzer parameters
	 */
	public String getParams() {
		return "Map: " + file + ", synonyms=" + syn_sel +", allowAambiguousTerms=" + 
		(includeAmbi ? true: false) + "; Analyzer: " + analyzer.getParams();
	}
	
	/** Load the map from file, unless the cache is used */
	private void init() {
		try {
			/** linker concept map */
			if(map_file!=null) {
				// With the cache on, nothing is read from file, but the map file must still exist
				// or an error is logged.
				if (map_file.exists()) {			
					if (useCache) {
						LOGGER.info("USE CACHE for linker syn map!");
					} else {
						loadSynonymConceptMap(map_file, syn_map);
						
						if(null!=foreign_map_file && foreign_map_file.exists()) {
							loadSynonymConceptMap(foreign_map_file, foreign_syn_map);
						}
					}
				} else {
					LOGGER.error("missing linker concept map: " + file);
				}
			}
		} catch (Exception e) {
			LOGGER.error("failed to create linker concept map: " + e, e);
		} 
	}
	
	/**
	 * Synchronized, so only one instance is built and loaded before it is returned.
	 */
	public static synchronized LinkerConceptMap getInstance() {
		if (_instance == null) {
			_instance = new LinkerConceptMap();
			_instance.init();
		}
		return _instance;
	}
	
	/**
	 * get map file
	 */
	public String getMapFile() {
		try {
			return map_file.getCanonicalPath();
		} catch (Exception e) {
			LOGGER.error(e);
			return null;
		}
	}

	/**
	 * If from cache, true when the map cache is set up
	 * If from file, just check the size
	 */
	public boolean isSynMapLoaded() {
		// With the cache, loaded only means the cache reference is set. It does not mean the cache
		// holds entries.
		if(useCache) {
			return syn_map_cache != null; 
		} else {
			return syn_map.size()!=0;
		}
	}
	
	/**
	 * Get the concept analyzer for searching usage only
	 */
	public final ConceptAnalyzer getAnalyzer() {
		return analyzer;
	}
	
	/**
	 * return normalized synonym, primarily used for unmapped reporting
	 */
	public String getNormalizedSynonym(String syn) {
		try {
			return analyzer.normalizeString(syn);
		} catch(Exception e) {
			LOGGER.warn("normalization error: " + syn, e);
			return syn;
		}
	}
	
	/**
	 * Get synonyms (normalized)
	 */
	public List<String> getSynonyms() {
		if(useCache) {
			return syn_map_cache.getKeys();
		} else {
			return new ArrayList<String>(syn_map.keySet()); //copy
		}
	}
	
	/**
	 * Get concept IDs given a term (un-normalized)
	 */
	public List<String> getConcepts(String syn) {
		if(syn!=null) {
			try {
				String norm = analyzer.normalizeString(syn);
				return getConceptsForNormalizedSynonym(norm);
			} catch(Exception e) {
				LOGGER.error(e + "; error in looking up map for " + syn, e);
			}
		}
		return null;
	}

	/**
	 * Get concepts for a normalized term (not re-normalized)
	 */
	@Override
	public List<String> getConceptsForNormalizedSynonym(String syn) {
		return getConceptsForNormalizedSynonym(syn, 1);
	}

	@Override
	public List<String> getConceptsForNormalizedSynonym(String syn, int lng_id) {
		// With the cache, lng_id is ignored and only the linker cache is consulted, and nothing is
		// read from foreign_syn_map.
		if(useCache) {
			if(syn_map_cache.get(syn) != null) {
				return (List<String>)syn_map_cache.get(syn).getValue();
			}
		} else {
			if(lng_id==1) {
				return syn_map.get(syn);
			} else {
				// A foreign hit always wins. The English map is the fallback only when
				// map_english_term is set.
				if(foreign_syn_map.containsKey(syn)) {
					return foreign_syn_map.get(syn);
				} else if(useEnglishTerm) {
					return syn_map.get(syn);
				} else {
					return null;
				}
			}
			
		}
		return null;
	}
	
	/**
	 * read term-concept map from file into the given map
	 */
	private void loadSynonymConceptMap(File file, Map<String, List<String>> smap) {
		long startT = System.currentTimeMillis();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file), READ_BUFFER_SIZE);
			String line;
			int amb_count = 0;
			int rec = 0;
			while ((line = reader.readLine()) != null) {
				// Lines are lower-cased before splitting, so keys and IDs are stored in lower
				// case.
				line = line.trim().toLowerCase();
				if (line.equals("") || line.startsWith("#")) { //skip
					continue;
				}
				// The line format is synonym, count, then IDs, separated by tabs. More than 3
				// tokens means more than one ID, which is an ambiguous entry.
				final String[] tokens = StringUtils.split(line, '\t');
				if (tokens.length > 3) {
					amb_count++;
					if (!includeAmbi) { //skip ambiguous in partial map
						continue;
					}
				}

				final String syn = tokens[0];
				final List<String> id_list = new ArrayList<String>(tokens.length);
				for (int i = 2; i < tokens.length; i++) {
					id_list.add(tokens[i]);
				}

				// A line with fewer than 3 tokens gives no IDs and is dropped.
				if (id_list.size() > 0) {
					smap.put(syn, id_list);
				}
				// rec is checked only when it was a multiple of 100000 before the increment. With
				// recordMax=5, loading stops after 100001 lines, not 5.
				if(rec++%100000==0) {
					LOGGER.debug("synonyms=" + rec);
					if(rec > recordMax) {
						LOGGER.warn("!!!TEST STOP!!!");
						break;
					}
				}
			}
			reader.close();
			long endT = System.currentTimeMillis();

			LOGGER.info("loaded linker concept map (" + (endT-startT) + "ms) - " 
					+ file.getCanonicalPath() + ", count: " + smap.size() + ", ambiguous: " + amb_count);
			
		} catch (Exception e) {
			LOGGER.error("error: " + e, e);
		} 
	}	
	
	private Map<String, Set<String>> map = new HashMap<String, Set<String>>();//normalized synonym --> concept ids

	private Map<String, Set<String>> fmap = new HashMap<String, Set<String>>();//normalized foreign synonyms
	
	private int dup = 0;
	private int amb = 0;
	private int ghost = 0;
	private int excl = 0;
	
	/**
	 * create term-concept map from term table in the database
	 * 
	 * @param analysis_dir directory to write detailed analysis
	 */
	public void createSynonymConceptMap(File analysis_dir) throws Exception {
		// Refuses to overwrite an existing map. A null map_file, when concept_linker_file is
		// unset, throws here.
		if(map_file.exists()) {
			throw new RuntimeException("stop! map file already exists - " + map_file.getCanonicalPath());
		}
		
		if(analysis_dir==null || !analysis_dir.exists()) {
			analysis_dir = kbdir;
		}
		
		LOGGER.info("creating synonym concept map for linker...");
		
		new SynonymConceptMap().loadExcludedConceptSynonyms();
		analyzeSynonymsFromDB(map_file);
		
		outputSynonymConceptMap(map, map_file, analysis_dir);
		
		// foreign_map_file may be null. The write then fails inside and is only logged.
		outputSynonymConceptMap(fmap, foreign_map_file, analysis_dir);
		
		if(makeCache) {
			LOGGER.info("put linker syn_map into CACHE...");
			for (String syn: map.keySet()) {
				// Only the English map is cached, and only while building caches.
				syn_map_cache.put(new Element(syn, new ArrayList(map.get(syn))));
			}
		}
		// Frees the collection map. Calling this method again on the same instance fails.
		map = null;
	}

	/**
	 * Read terms from the database and collect normalized synonyms
	 * @param mapfile
	 */
	private void analyzeSynonymsFromDB(final File mapfile) {
		LOGGER.info("analyzing synonyms from DB... ");
		
		final Config config = Config.getConfig("qe");
		
		final String dbcf = config.getValue("database_cf");
		
	    Config db_config = Config.getConfig(dbcf);
	    final Connection dbConn = Utils.getDB(db_config, true);
	    PreparedStatement ps = null;
	    ResultSet rs = null;
		try {
			int rec = 0;
			int exp = 0;
			LOGGER.info(sql_terms);
			final TermExpansion te = new TermExpansion();
			ps = dbConn.prepareStatement(sql_terms);
			rs = ps.executeQuery();
			// The fetch size is set only after execution, which can make it apply only to later
			// fetches.
			rs.setFetchSize(cache_size);
			while (rs.next()) {
				final String id = rs.getString(1);
				final String str = rs.getString(2);
				final int lng_id = rs.getInt(3);
				
				addSynId(lng_id, str, id);
				
				//add expansion
				final String expanded_term = te.expandTerm(str);
				if(expanded_term != null) {
					addSynId(lng_id, expanded_term, id);
					exp++;
				}
				
				// Same sparse check as in loading: recordMax is compared only every 100000 rows.
				if(rec++%100000==0) {
					LOGGER.debug("synonyms=" + rec);
					if(rec > recordMax) {
						LOGGER.warn("!!!TEST STOP!!!");
						break;
					}
				}
			}
			
			LOGGER.info("linker synonym counts: record=" + rec + " expanded=" + exp + 
					" ambiguous=" + amb + " redundant=" + dup + " ghost=" + ghost + " excluded=" + excl);

			rs.close();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("error in analyzing linker synonyms in database: " + e, e);
			throw new RuntimeException(e);
		} finally {
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
	}
	
	/**
	 * Add a synonym--concept ID entry to the English or foreign map
	 */
	private void addSynId(final int lng_id, final String str, final String id) throws Exception {
		String norm_str;
		if (lng_id == 1) {
			norm_str = analyzer.normalizeString(analyzer.prefilter(str));
		} else {
			ConceptAnalyzer ca = analyzerMap.get(lng_id);
			// Only the primary non-English language has an analyzer; terms in other languages
			// are skipped.
			if (ca == null) {
				LOGGER.warn("no analyzer for language " + lng_id + ", skipped term: " + str);
				return;
			}
			norm_str = ca.normalizeString(ca.prefilter(str));
		}
		// A term that normalizes to empty is counted as ghost and never mapped.
		if(norm_str.length()==0) {
			ghost++;
		} else if (SynonymConceptMap.shouldExcludeSynonym(id, str, norm_str)) {
			excl++;
		} else if(lng_id ==1) { //english
			if(map.containsKey(norm_str)) {
				final Set<String> id_map = map.get(norm_str);
				if(!id_map.contains(id)) {
					id_map.add(id); //ambiguous
					amb++;
				} else { //redundant
					dup++;
				}
			} else {
				final Set<String> id_map = new HashSet<String>();
				id_map.add(id);
				map.put(norm_str, id_map);
			}
		} else { //foreign
			// Foreign entries are not counted as ambiguous or duplicate. The set silently merges
			// repeats.
			Set<String> id_set = fmap.get(norm_str);
			if (null == id_set) {
				id_set = new HashSet<String>();
				fmap.put(norm_str, id_set);
			}

			id_set.add(id);
		}
	}

	/** 
	 * write map to file; a report file with a header is created in the analysis dir
	 *
	 * @param map normalized synonym --> concept ids
	 * @param file output file
	 * @param analysis_dir dir for the report file
	 */
	private void outputSynonymConceptMap(final Map<String, Set<String>> map, final File file, final File analysis_dir) {
		try {
			LOGGER.info("writing linker synonym-concept map to " + 
					file.getCanonicalPath());
			final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write("# " + getParams() + "\n");
			
			LOGGER.info("writing synonym-concept map report to " + 
					new File(analysis_dir, file.getName() + ".amb").getCanonicalPath());
			final BufferedWriter rptwriter = new BufferedWriter(new FileWriter(
					new File(analysis_dir, file.getName() + ".amb")));
			rptwriter.write("# " + getParams() + "\n");
			
			// Ranks the remaining IDs for ambiguous synonyms, so the written order comes from the
			// ranker.
			final ConceptRanker ranker = new ConceptRanker(analyzer, cache_size);
			int uniq = 0;
			int ambi = 0;
			int nonsense = 0;
			for (String key: map.keySet()) {
				final List<String> ids = new ArrayList<String>(map.get(key));
				/** skip unknown and excluded concepts */
				if (ids.size() == 1) {
					final String id = ids.get(0);
					final CTNode con = ConceptTaxon.getInstance().getConceptNode(id);
					if (con != null) {  
						if(!SynonymConceptMap.shouldExcludeConcept(con)) {
							writer.write(key + "\t" + 1 + "\t" + id + "\n");
							uniq++;
						}
					}
				} else if (ids.size() > 1 && includeAmbi) { //ambiguous
					final List<CTNode> ctns = new ArrayList<CTNode> ();
					final List<String> selIds = new ArrayList<String>();
					for(String id : ids) {
						final CTNode con = ConceptTaxon.getInstance().getConceptNode(id);

						if(!SynonymConceptMap.shouldExcludeConcept(con)) {
							ctns.add(con);
							selIds.add(id);
						}
					}

					if(selIds.size() > 0) {
						writer.write(key + "\t" 
								+ selIds.size() + "\t"
								+ ranker.rankTermConceptsToString(key, selIds) + "\n");
					}
					// Counts every ambiguous key, including those whose concepts were all excluded
					// and so not written.
					ambi++;
				}
			}
			LOGGER.info("number of synonyms mapped to concepts for healthlinker: unique"
					+ "=" + uniq + " ambiguous=" + ambi + 
					" nonsense=" + nonsense);
			
			writer.close();
			rptwriter.close();
		} catch (Exception e) {
			LOGGER.error("error in outputing linker synonym concept map: " + e, e);
		} 
	}
	
	/**
	 * main method
	 */
	public static void main(String[] args) {
		final String usage =
			"usage: LinkerConceptMap [-create analysis-dir]\n" +
			"-create      to create synonym concept map file; analysis is written in the provided directory\n";
		try {
			boolean create_map = false;
			String analysis_dir = null;
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-create")) {
					create_map = true;
					// -create must be followed by a directory argument. Otherwise the index
					// overruns, and the usage text is printed.
					analysis_dir = args[++i];
				}
			}
			
			KBManager.init();
			
			
			if (create_map) { //create map 
				KBManager.get().setUseCache(false);
				// Builds a fresh instance instead of getInstance(), so no existing map file is
				// loaded before creation.
				LinkerConceptMap scm = new LinkerConceptMap();
				scm.createSynonymConceptMap(new File(analysis_dir));
			} else {
				LinkerConceptMap scm = getInstance();
				System.out.println(scm.getConcepts("cp"));
				System.out.println(scm.getConcepts("ABL"));
				System.out.println(scm.getConcepts("AIDS"));
				System.out.println(scm.getConcepts("AA"));
				System.out.println(scm.getConcepts("menopause"));
			}
			
		} catch (Exception e) {
			System.err.println(usage);
			e.printStackTrace();
		}
	}
}
