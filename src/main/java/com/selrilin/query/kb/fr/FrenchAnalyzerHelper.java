/*
 * Builds French concept analyzers for querying, indexing and linking, and owns the French
 * stop-word sets they use. A static initializer loads the stop words from a file when the class is
 * first used, before any factory can run. Each factory configures a FrenchConceptAnalyzer with
 * preserved terms, acronyms and term transformations from AnalyzerHelper, plus flags read from the
 * "qe" configuration.
 */
package com.selrilin.query.kb.fr;

import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Query concept Analyzer Helper
 */
public class FrenchAnalyzerHelper {
	private static final Logger LOGGER = Logger.getLogger(FrenchAnalyzerHelper.class);
	
	private static Config config = Config.getConfig("qe") ;
	private static String dir = config.getValue("kb_dir");
	private static String taxon = System.getProperty("taxonomy") ;
	
	
	/**
	 * Create a concept analyser for query
	 *  
	 * @return
	 */
	public static FrenchConceptAnalyzer createQueryConceptAnalyzer() {
		// The query and indexer analyzers differ only in the configuration keys for acronym
		// handling. Stemming is switched off because FrenchConceptAnalyzer throws if it is
		// enabled.
		FrenchConceptAnalyzer ca = new FrenchConceptAnalyzer(stop_set_fr) ; 
		ca.setPreservedTerms ( AnalyzerHelper.getPreservedTerms(5) ) ;
		ca.setPreservedTermsAnchorMap ( AnalyzerHelper.getPerservedTermsAnchorMap(5) ) ; 
		ca.setAcronyms( AnalyzerHelper.getAcronymsForQuery() ) ;
		ca.enableStem(false) ;
		boolean asort = config.getValueAsBoolean("do_alpha_sort", false) ;
		ca.enableAlphaSort(asort) ;
		boolean acron = config.getValueAsBoolean("support_acronym", true) ;
		ca.enableAcronym(acron) ;
		boolean allCapAsAcron = config.getValueAsBoolean("all_caps_as_acronym", false) ;
		ca.setAllCapTokenAsAcronym(allCapAsAcron) ;
		int query_max = config.getValueAsInt("query_tokens_max", 15) ;
		ca.setMaxTokenCount(query_max);
		ca.setTermTransformations( AnalyzerHelper.getTermTransformations() );
		return ca ;
	}
	
	
	
	/**
	 * Create a concept analyser for indexing
	 * 
	 * @return
	 */
	public static FrenchConceptAnalyzer createIndexerConceptAnalyzer () {
		FrenchConceptAnalyzer ca = new FrenchConceptAnalyzer(stop_set_fr) ;
		ca.setPreservedTerms ( AnalyzerHelper.getPreservedTerms(5) ) ; 
		ca.setPreservedTermsAnchorMap ( AnalyzerHelper.getPerservedTermsAnchorMap(5) ) ; 
		ca.setAcronyms( AnalyzerHelper.getAcronymsForQuery() ) ;
		ca.enableStem(false) ;
		boolean asort = config.getValueAsBoolean("do_alpha_sort", false) ;
		ca.enableAlphaSort(asort) ;
		boolean acron = config.getValueAsBoolean("ci_support_acronym", true) ;
		ca.enableAcronym(acron) ;
		boolean allCapAsAcron = config.getValueAsBoolean("ci_all_caps_as_acronym", false) ;
		ca.setAllCapTokenAsAcronym(allCapAsAcron) ;
		int query_max = config.getValueAsInt("query_tokens_max", 15) ;
		ca.setMaxTokenCount(query_max);
		ca.setTermTransformations( AnalyzerHelper.getTermTransformations() );
		return ca ;
	}
	
	
	/**
	 * Create a concept analyser for linking
	 * 
	 * @return
	 */
	public static FrenchConceptAnalyzer createLinkerConceptAnalyzer () {
		// Linking uses its own stop set, the health-linking acronym list and "lcm_" prefixed keys,
		// so it can be tuned apart from query and indexing.
		FrenchConceptAnalyzer ca = new FrenchConceptAnalyzer(lc_stop_set_fr) ;
		ca.setPreservedTerms ( AnalyzerHelper.getPreservedTerms(5) ) ; 
		ca.setPreservedTermsAnchorMap ( AnalyzerHelper.getPerservedTermsAnchorMap(5) ) ; 
		ca.setAcronyms ( AnalyzerHelper.getAcronymsForHealthLinking() ) ;
		ca.enableStem(false) ;
		boolean asort = config.getValueAsBoolean("lcm_alpha_sort", false) ;
		ca.enableAlphaSort(asort) ;
		boolean acron = config.getValueAsBoolean("lcm_support_acronym", true) ;
		ca.enableAcronym(acron) ;
		boolean all_cap = config.getValueAsBoolean("lcm_all_caps_as_acronym", false) ;
		ca.setAllCapTokenAsAcronym(all_cap) ;
		int query_max = config.getValueAsInt("lcm_query_tokens_max", 15) ;
		ca.setMaxTokenCount(query_max);
		ca.setTermTransformations( AnalyzerHelper.getTermTransformations() );
		return ca ;
	}
	
	
	/**
	 * Stop set for indexing and query, or for linking
	 * @return
	 */
	public static Set<String> getStopSet( boolean linkingMode ) {
		// Returns a new set on each call, so callers may change it without touching the static
		// sets. If loading returned early, the source set is null and addAll throws
		// NullPointerException.
		Set<String> stopwords = new HashSet<String>() ;
		stopwords.addAll ( linkingMode ? lc_stop_set_fr : stop_set_fr ) ;
		return stopwords ;
	}
	
	
	private static void loadStopwordsFr () {
		// The "maindir" system property picks the base directory, with a built-in default when it
		// is unset or empty; the file is read from that directory's config subdirectory.
		String maindir = System.getProperty("maindir");
		if ( maindir == null || maindir.length() == 0 ) {
			maindir = "/prod/web" ;
		}
		maindir += "/config/";
		File file = new File (maindir + "CONCEPT_STOP_WORDS_FR.txt");
		// Each early return below leaves both stop sets null.
		if ( ! file.exists()) {
			LOGGER.error (maindir + "CONCEPT_STOP_WORDS_FR.txt does not exist.") ;
			return ; 
		} 
		
		Set<String> set = new HashSet<String>() ;
		List<String> lines = null ;
		try {
			lines = FileUtils.readLines(file, "UTF-8");
		} catch ( IOException e ) { 
			LOGGER.error ("failed to read " + maindir + "CONCEPT_STOP_WORDS_FR.txt.") ;
			return ; 
		}
		if ( lines == null || lines.size() == 0 ) {
			LOGGER.error (maindir + "CONCEPT_STOP_WORDS_FR.txt is empty?") ;
			return ; 
		}
		for ( String line : lines ) {
			// Blank and '#' lines are skipped and a trailing comment is cut off, so "le # article"
			// becomes "le".
			line  = line.trim() ; 
			if ( line.length() == 0 || line.charAt(0)=='#' ) {
				continue ; // commented out
			}
			int n = line.indexOf('#') ; 
			if ( n > 0 ) {
				line = line.substring(0,n).trim() ; // remove comment at end
			}
			set.add(line) ;
		}
		
		if ( lines == null || lines.size() == 0 ) {
			LOGGER.error (maindir + "CONCEPT_STOP_WORDS_FR.txt is empty?") ;
			return ; 
		}
			
		// Each set gets its own copy of the same words, so a later change to one does not affect
		// the other.
		stop_set_fr = new HashSet<String>();
		stop_set_fr.addAll(set);
		lc_stop_set_fr = new HashSet<String>();
		lc_stop_set_fr.addAll(set);
	}
	
	
	// stop words for indexing and query
	private static Set<String> stop_set_fr = null;
	
	// for linking
	private static Set<String> lc_stop_set_fr = null;

	
	// load stop words
	static {
		FrenchAnalyzerHelper.loadStopwordsFr();
	}
}
