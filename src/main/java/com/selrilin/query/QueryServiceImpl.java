/*
 * Answers concept-mapping and knowledge-base lookups for health queries and text. The constructor
 * reads settings from the "qe" config, then loads the knowledge-base singletons in a fixed order;
 * the instance methods rely on those singletons being loaded. Most mapping methods build a fresh
 * QueryConceptMapper, IndexerQueryConceptMapper or TextConceptMapper on each call, map the input,
 * and return one view of the result. Several then attach a doctor mapping built by
 * getDrConceptMapperForQuery. The remaining methods hand off straight to ConceptTaxon,
 * TermManager, SynonymConceptMap, TermTypeMap or PosTagger. The main method runs a few sample
 * indexing mappings and prints what they find.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.HealthConceptRelations;
import com.selrilin.query.kb.KBManager;
import com.selrilin.query.kb.KValues;
import com.selrilin.query.kb.LinkerConceptMap;
import com.selrilin.query.kb.LocationTaxon;
import com.selrilin.query.kb.NhTaxon;
import com.selrilin.query.kb.SynonymConceptMap;
import com.selrilin.query.kb.TermManager;
import com.selrilin.query.kb.TermTypeMap;
import com.selrilin.query.kb.partner.PartnerTaxonMgr;
import com.selrilin.query.kb.update.DynamicUpdateMgr;
import com.selrilin.query.mapping.AmbiguityResolver;
import com.selrilin.query.mapping.BNR;
import com.selrilin.query.mapping.TermID;
import com.selrilin.query.mapping.TextTermConcepts;
import com.selrilin.query.mapping.TextTermImuids;
import com.selrilin.query.mapping.dr.DrConcept;
import com.selrilin.query.mapping.dr.DrConceptMapping;
import com.selrilin.query.mapping.dr.DrMapper;
import com.selrilin.query.mapping.dr.DrTaxon;
import com.selrilin.query.rule.ambi.AmbiRuleFactory;
import com.selrilin.query.textmining.CatScore;
import com.selrilin.query.textmining.PosTagger;
import com.selrilin.query.textmining.TextCat;
import com.selrilin.util.Config;
import com.selrilin.util.db.DBConnectionManager;
import com.selrilin.util.db.JDBCUtil;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class QueryServiceImpl implements QueryService {
	private static final Logger LOGGER = Logger.getLogger(QueryServiceImpl.class);
	/**
	 * Minimum percentage of meaningful query tokens that must be covered by health concepts before
	 * checkHealthRelatedQuery reports a query as health related; the constructor replaces the 50.0
	 * default with the configured value.
	 */
	private double threshold = 50.0;
	/**
	 * Passed to ConceptTaxon.getConceptNode in getHealthConceptFiltered; it is read once from
	 * config and fixed for the life of the instance.
	 */
	private boolean return_syns;
	/**
	 * Static, so every instance shares it and the last constructor to run decides its value; it is
	 * copied into each BNR built by the getBnr methods.
	 */
	private static boolean autoBnr; 

	public QueryServiceImpl() {
		Config config = Config.getConfig("qe");
		// A non-numeric setting makes parseDouble throw out of the constructor, so init never
		// runs.
		this.threshold = Double.parseDouble(config.getValue("health_query_threshold"));
		this.return_syns = config.getValueAsBoolean("return_concept_synset", false);
		this.autoBnr = config.getValueAsBoolean("tx_auto_bnr", false);
		
		// Runs after the three fields are set; if any step fails it ends the process instead of
		// returning a half-loaded service.
		init();
	}
	
	private void init() {
		try {
			// KBManager is initialised first, and its cache switch is applied before any taxonomy
			// or map loads.
			KBManager.init();
			if(KBManager.get().useCacheOrNot()) KBManager.get().useCaches();
			// SynonymConceptMap must be loaded before checkAbbreviations, which reads its analyzer
			// and synonym index.
			ConceptTaxon.getInstance();
			// Free memory is logged after each large load so the memory used by each step can be
			// read from the debug log.
			LOGGER.debug("free memory(k):" + (Runtime.getRuntime().freeMemory() / 1000));
			SynonymConceptMap.getInstance();
			LOGGER.debug("free memory(k):" + (Runtime.getRuntime().freeMemory() / 1000));
			LinkerConceptMap.getInstance();
			LOGGER.debug("free memory(k):" + (Runtime.getRuntime().freeMemory() / 1000));
			TermTypeMap.init();
			TermManager.init();
			AmbiRuleFactory.get();
			PosTagger.get();
			checkAbbreviations();
			DynamicUpdateMgr.init();
			LocationTaxon.init();
			LOGGER.debug("free memory(k):" + (Runtime.getRuntime().freeMemory() / 1000));
			NhTaxon.getInstance();
			LOGGER.debug("free memory(k):" + (Runtime.getRuntime().freeMemory() / 1000));
			// DrTaxon loads on a background thread, so it may still be loading when the
			// constructor returns, and its failures do not reach the catch below.
			loadOptionalTaxonsInThread();
			LOGGER.debug("free memory(k):" + (Runtime.getRuntime().freeMemory() / 1000));
			// The partner taxonomy loads only when tx_partner_enabled is set; it defaults to
			// false.
			boolean forpartner = Config.getConfig("qe").getValueAsBoolean("tx_partner_enabled", false);
			if (forpartner) { PartnerTaxonMgr.getInstance(); }
			
		} catch (Exception e) {
			LOGGER.error("STOP! failed to init Query Service: " + e, e);
			// Exit status 1 stops the JVM, so no caller ever receives an instance whose
			// synchronous loads failed.
			System.exit(1);
		}
	}
	
	//checking acronym/abbreviations
	private void checkAbbreviations() {
		// Writes a report of ambiguous abbreviations and changes no state. Each string with term
		// type 6 is normalised and looked up as a synonym; any string that maps to more than one
		// concept is counted and written to abbrv-ambi.txt under kb_dir. Errors are logged, not
		// thrown, so init carries on.
		ConceptAnalyzer analyzer = SynonymConceptMap.getInstance().getAnalyzer();
		int ambi_count = 0, count = 0;
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "select concept_id, str from qpe_term_type where t_id=6 ";
		try {
			File out = new File(Config.getConfig("qe").getValue("kb_dir"), "abbrv-ambi.txt");
			FileWriter fw = new FileWriter(out);
			conn = DBConnectionManager.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String abbrv = rs.getString(2);
				// Prefiltering and then normalising puts the raw string into the same form that
				// getConceptsForNormalizedSynonym looks up.
				String norm = analyzer.normalizeString(analyzer.prefilter(abbrv));
				count++;
				
				List<String> cons = SynonymConceptMap.getInstance().getConceptsForNormalizedSynonym(norm);
				// Null or a single concept means the string is unambiguous. A string whose key
				// maps to two concept ids is counted and written as raw text, key and concept
				// list, separated by tabs.
				if (cons != null && cons.size() > 1) {
					ambi_count++;
					fw.write(abbrv + "\t" + norm + "\t" + cons + "\n");
				}
			}
			fw.close();
			LOGGER.info("abbreviations="+count + " ambiguous="+ambi_count+" output: "+out.getCanonicalPath());
	    } catch (Exception e) {
	    	LOGGER.error("failed to load acronyms: "+sql + "; "+e, e);
	    } finally {
	    	// The result set, statement and connection are closed in reverse order of opening,
	    	// whether or not the query succeeded.
	    	JDBCUtil.close(rs);
	    	JDBCUtil.close(ps);
	    	JDBCUtil.close(conn);
	    }
	}
	
	//this should be be more general!
	private void loadOptionalTaxonsInThread() {
		// A single-thread pool runs DrTaxon.init. Calling shutdown in finally stops new
		// submissions but lets the submitted task finish. The Future is discarded, so the value
		// and any exception from call are never examined here.
		ExecutorService es = Executors.newFixedThreadPool(1);
		try {
			LOGGER.info("loading option taxons in separate thread ...");
			Callable<String> run_taxon = new Callable<String>() {			
				public String call() {
					DrTaxon.init();
					LOGGER.debug("free memory(k):" + (Runtime.getRuntime().freeMemory() / 1000));
					LOGGER.info("completed optional taxons.");
					return "OK";
				}
			};
			es.submit(run_taxon);
		} catch (Exception e) {
			LOGGER.error("failed loading optinal taxons!"+ e, e);
		} finally {
			if (es != null) es.shutdown();
		}
		
	}


	public void shutdown() {
		// The dynamic update manager is shut down before KBManager.
		DynamicUpdateMgr.get().shutdown();
		KBManager.get().shutdown();
	}


	/*
	 * Map a query to concepts
	 */
	public QueryConceptMapper mapQuery(String q) {
		// A new mapper per call keeps mapping state from being shared between calls or threads.
		QueryConceptMapper qcm = new QueryConceptMapper();
		qcm.mapQuery(q);
		return qcm;
	}
	
	/* 
	 * Build an optimizer for a mapped query
	 * 
	 */
	public QueryOptimizer optimizeQuery(QueryConceptMapper qcm, String eol) {
		// Builds the optimizer from a mapper already filled by mapQuery or
		// mapQueryToHealthTaxonomy, passing eol through unchanged.
		return new QueryOptimizer(qcm, eol);
	}
	
	/*
	 * Map a query to Health concepts
	 */
	public QueryConceptMapper mapQueryToHealthTaxonomy(String q) {
		QueryConceptMapper qcm = new QueryConceptMapper();
		qcm.mapQueryToHealthTaxonomy(q);
		return qcm;

	}
	
	/*
	 * all health concepts mapped in the query
	 * 
	 */
	public List<MappedHealthConcept> getAllHealthConceptsInQuery(String q) {
		QueryConceptMapper qcm = new QueryConceptMapper();
		qcm.mapQueryToHealthTaxonomy(q);
		
		// Returns every mapped health concept; the methods below run the same mapping but return
		// the longer concepts, the maximum concept or the first concept instead.
		return qcm.getAllHealthConcepts();
	}
	
	//the longer health concepts in the query, no transformation
	@Override
	public List<MappedHealthConcept> getHealthConceptsInQuery(String q)
			throws RemoteException {
		QueryConceptMapper qcm = new QueryConceptMapper();
		qcm.mapQueryToHealthTaxonomy(q);
		
		return qcm.getLongerHealthConcepts();
	}

	@Override
	public MappedHealthConcept getMaxHealthConceptInQuery(String q)
			throws RemoteException {
		QueryConceptMapper qcm = new QueryConceptMapper();
		qcm.mapQueryToHealthTaxonomy(q);
		
		return qcm.getMaxHealthConcept();
	}


	/*
	 * Get the 1st health concept in the query
	 */
	public MappedHealthConcept getFirstHealthConceptInQuery(String q) {
		QueryConceptMapper qcm = new QueryConceptMapper();
		qcm.mapQueryToHealthTaxonomy(q);
		
		return qcm.getFirstHealthConcept();
	}

	/*
	 * Map a query to a health concept
	 */
	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q)
			throws RemoteException {

		QueryConceptMapper qcm = new QueryConceptMapper();
		qcm.mapQueryToHealthTaxonomy(q);
		
		// The mapper can be null; the doctor mapping is attached only when it is not, and it is
		// built from the raw query string.
		HealthConceptMapper mapper = qcm.getHealthConceptMapper();
		//dr mapping
		if (mapper != null) {
			DrMapper drm = this.getDrConceptMapperForQuery(q);
			mapper.setDrMapper(drm);
		}
		return mapper;
	}
	
	/*
	 * Map a query to a health concept
	 */
	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q, int lng_id)
			throws RemoteException {

		// The language id reaches only the concept mapping, because getDrConceptMapperForQuery
		// takes no language.
		QueryConceptMapper qcm = new QueryConceptMapper(lng_id);
		qcm.mapQueryToHealthTaxonomy(q);
		
		HealthConceptMapper mapper = qcm.getHealthConceptMapper();
		//dr mapping
		if (mapper != null) {
			DrMapper drm = this.getDrConceptMapperForQuery(q);
			mapper.setDrMapper(drm);
		}
		return mapper;
	}
	
	/*
	 * map a query to a single given concept id
	 */
	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q, String id) {
		// A null id gives a null list, so the overload below returns a mapper that holds only the
		// query.
		List<String> list = null;
		if (id != null) {
			list = new ArrayList<String>();
			list.add(id);
		}
		return getHealthConceptMapperForQuery(q, list);
	}


    /**
     * Builds a mapper from given concept ids without mapping any text. Each id is looked up in
     * ConceptTaxon, and unknown ids are skipped. Each concept that is found counts as covering the
     * whole query, so the mapper is marked a full, health-related match. If q or ids is null, only
     * the query is set.
     */
    @Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q, List<String> ids) {
    	HealthConceptMapper mapper = new HealthConceptMapper();
		mapper.setQuery(q);
		if (q != null && ids != null) {
			// The token count comes from splitting on runs of whitespace: "blood banks" gives 2,
			// and a leading space adds an empty first token.
			int count = q.split("\\s+").length;
			mapper.setQueryTokenCount(count);
			
			List<MappedHealthConcept> cons = new ArrayList<MappedHealthConcept>();
			CTNode ctn = null;
			MappedHealthConcept mhc = null;
			for (String id: ids) {
				ctn = ConceptTaxon.getInstance().getConceptNode(id);
				if (ctn != null) {
					mhc = new MappedHealthConcept(q, count, ctn);
					cons.add(mhc);
				}
			}
			mapper.setMappedHealthConcepts(cons);
			// The same list serves as both the mapped and the maximum concepts, so changing one
			// changes the other.
			mapper.setMaxHealthConcepts(cons);
			mapper.setFullMatch(true);
			mapper.setHealthQuery(true);
		}
		return mapper;
	}
	
    /**
     * check whether a query is health related; returns the mapped concepts or null.
     */
	public String checkHealthRelatedQuery(String q) {
		return this.checkHealthRelatedQuery(q, null);
	}
	
	/*
	 * return those health related concepts that the sty in allowedStys.
	 */
	public String checkHealthRelatedQuery(String q, Set<String> allowedStys) {
		// Adds up the token counts of concepts with at least one allowed semantic type, or of all
		// concepts when allowedStys is null. It returns the tab-separated list of every mapped
		// concept when that sum reaches threshold percent of the meaningful tokens, and null
		// otherwise.
		QueryConceptMapper qcm = new QueryConceptMapper();
		qcm.mapQueryToHealthTaxonomy(q);
		
		List<MappedHealthConcept> mhcs = qcm.getAllHealthConcepts();
		int count = 0;
		StringBuffer sb = new StringBuffer();		
		for (MappedHealthConcept hc : mhcs) {
			 sb.append(hc.toString() +"\t");
			List<String> stys = hc.getSemanticTypeCodes();
			 for (String sty: stys) {
				 if (allowedStys ==null || allowedStys.contains(sty)) {
					 count = count+hc.getTokenCount();
					 // The break stops a concept's tokens from being counted once per matching
					 // type.
					 break;
				 }
			 }
		}
		
		// Example: 2 covered tokens out of 3 meaningful gives 66.67, which passes a threshold of
		// 50. With zero meaningful tokens, double division gives Infinity when some tokens were
		// counted, which passes, and NaN when none were, which fails.
		double pcnt = count * 100.00 / qcm.getMeaningfulTokenCount();
		if (pcnt >= threshold) {
			LOGGER.info(q + "\t" + "true\t"+ sb.toString());
			return sb.toString();
		} else {
			System.out.println(q + "\t" + "false\t"+ sb.toString());
		}
		return null;
	}

	
	@Override
	public Map<String, Set<String>> getConceptAndPositiveTermsForHomony(String norm_con_term) throws RemoteException {
		// The four homonym lookups pass the normalised term, and the language id when one is
		// given, straight to TermManager.
		return TermManager.get().getConceptAndPositiveKwsForTerm(norm_con_term);
	}
	
	@Override
	public Map<String, Set<String>> getConceptAndPositiveTermsForHomony(String norm_con_term, int lng_id) throws RemoteException {
		return TermManager.get().getConceptAndPositiveKwsForTerm(norm_con_term, lng_id);
	}
	
	@Override
	public Map<String, Set<String>> getConceptAndNegativeTermsForHomony(String norm_con_term) throws RemoteException {
		return TermManager.get().getConceptAndNegativeKwsForTerm(norm_con_term);
	}
	
	@Override
	public Map<String, Set<String>> getConceptAndNegativeTermsForHomony(String norm_con_term, int lng_id) throws RemoteException {
		return TermManager.get().getConceptAndNegativeKwsForTerm(norm_con_term, lng_id);
	}
	
	@Override
	public Set<String>  selectTermsInText(String text, Set<String> norm_terms) throws RemoteException {
		// Returns the subset of norm_terms that TermManager finds in the text.
		return TermManager.get().selectMatchedTermsInText(text, norm_terms);
	}

	/*
	 * get HIT (HealthConcept In Text) for a query.  For indexing
	 */
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q)
			throws RemoteException {
		// Passes null for both exclusion sets and uses the mapper constructor that takes no
		// language id.
		return getHealthConceptMapperForIndexing(q, null, null);
	}

	/*
	 * get HIT (HealthConcept In Text) for a query excluding the given concept domains and term types.  For indexing
	 */
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q,
			Set<Integer> conceptExclusionDomainIdSet, Set<Integer> termExclusionTermTypeSet)
			throws RemoteException {
		IndexerQueryConceptMapper qcm = new IndexerQueryConceptMapper(conceptExclusionDomainIdSet, termExclusionTermTypeSet);
		qcm.mapQueryToHealthTaxonomy(q);
		HealthConceptMapper mapper = qcm.getHealthConceptMapper();
		if (mapper != null) {
			DrMapper drm = this.getDrConceptMapperForQuery(q);
			mapper.setDrMapper(drm);
		}
		return mapper;
	}

	//exactly match
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingExactly(String q) throws RemoteException {
		// Defaults the language id to 1.
		return getHealthConceptMapperForIndexingExactly(q, 1);
	}
	
	//exactly match
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingExactly(String q, int lng_id)throws RemoteException {
		return getHealthConceptMapperForIndexingExactly(q, lng_id, null, null);
	}
	//exactly match.  query concepts, dr mapping not applied
	public HealthConceptMapper getHealthConceptMapperForIndexingExactly(String q, int lng_id, Set<Integer> conceptExclusionDomainIdSet,
			Set<Integer> termExclusionTermTypeSet) throws RemoteException {

		// The exact variant returns the mapper as it is and attaches no doctor mapping.
		IndexerQueryConceptMapper qcm = new IndexerQueryConceptMapper(lng_id, conceptExclusionDomainIdSet, termExclusionTermTypeSet);
		qcm.mapQueryToHealthTaxonomyExactly(q);		
		return qcm.getHealthConceptMapper();
	}
	
	
	/*
	 * get HIT (HealthConcept In Text) for a query.  For indexing
	 */
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q, int lng_id)throws RemoteException {
		return getHealthConceptMapperForIndexing(q, lng_id, null, null);
	}
	
	/*
	 * get HIT (HealthConcept In Text) for a query excluding the given concept domains and term types.  For indexing
	 */
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q, int lng_id, Set<Integer> conceptExclusionDomainIdSet,
			Set<Integer> termExclusionTermTypeSet) throws RemoteException {

		IndexerQueryConceptMapper qcm = new IndexerQueryConceptMapper(lng_id, conceptExclusionDomainIdSet, termExclusionTermTypeSet);
		qcm.mapQueryToHealthTaxonomy(q);
		
		HealthConceptMapper mapper = qcm.getHealthConceptMapper();
		if (mapper != null) {
			DrMapper drm = this.getDrConceptMapperForQuery(q);
			mapper.setDrMapper(drm);
		}
		return mapper;
	}
	
	/*
	 * get HIT (HealthConcept In Text) for a sentence block.  For indexing
	 */
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingSentences(String sentences) throws RemoteException {
		IndexerQueryConceptMapper qcm = new IndexerQueryConceptMapper();
		// Sentence blocks use the default indexer mapper, with no language id, no exclusions and
		// no doctor mapping.
		qcm.mapSentencesToHealthTaxonomy(sentences);
		return qcm.getHealthConceptMapper();
	}
	
	/*
	 * get HIT (HealthConcept In Text) for general text.
	 */
	public HealthConceptMapper getHealthConceptMapperForText(String text) {
		TextConceptMapper tcm = new TextConceptMapper();
		tcm.mapToHealthTaxonomy(text);
		return tcm.getHealthConceptMapper();
	}
	
	/*
	 * get imuids and the text-token hits in a general text.
	 */
	public List<TermID> getHealthConceptIDsForText(String text) {
		// Uses the INDEXING mode with application 1 and returns only the longer concept ids.
		TextConceptMapper tcm = new TextConceptMapper(TextConceptMapper.INDEXING, 1);
		tcm.mapToHealthTaxonomy(text);
		return tcm.getLongerHealthConceptIDs();
	}

	public List<TermID> getHealthConceptIDsForText(String text, int format) {
		TextConceptMapper tcm = new TextConceptMapper(TextConceptMapper.INDEXING, 1);
		tcm.mapToHealthTaxonomy(text, format);
		return tcm.getLongerHealthConceptIDs();
	}
	
	/*
	 * get imuids and the text-token hits in a general doc file.
	 */
	public List<TermID> getHealthConceptIDsForFile(String filepath) {
		TextConceptMapper tcm = new TextConceptMapper(TextConceptMapper.INDEXING, 1);
		// A null path, a missing file or a directory leaves the mapper unmapped, and the longer
		// ids of that empty mapping are returned.
		if (filepath != null) {
			File f = new File(filepath);
			if (f.exists() && f.isFile()) {	
				tcm.mapToHealthTaxonomy(new File(filepath));
			}
		}
		return tcm.getLongerHealthConceptIDs();
	}
	

	/*
	 * get imuids and the text-token hits in a general text.
	 */
	public List<TextTermImuids> getTermImuidsForText(String text) {
		TextConceptMapper tcm = new TextConceptMapper(1);
		tcm.mapToHealthTaxonomy(text);
		return tcm.getLongerTermImuids();
	}

	/*
	 * get concepts for terms the text and the text-token hits in a general text.
	 */
	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text) throws RemoteException {
		// Defaults: format 1, application 1, longer concepts only, language 1; the overloads below
		// keep whichever of these are not given.
		return getTermConceptsForText(text, 1, 1, false, 1);
	}
	
	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int lng_id) throws RemoteException {
		return getTermConceptsForText(text, 1, 1, false, lng_id);
	}
	
	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int app, int lng_id) throws RemoteException {
		return getTermConceptsForText(text, 1, app, false, lng_id);
	}
	
	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int format, int app, boolean allconcepts) throws RemoteException {
		return getTermConceptsForText(text, format, app, allconcepts, 1);
	}
	
	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int format, int app, boolean allconcepts, int lng_id) throws RemoteException {
		TextConceptMapper tcm = new TextConceptMapper(app, lng_id);
		tcm.mapToHealthTaxonomy(text, format);
		// allconcepts picks every term match; otherwise only the longer ones are returned.
		if (allconcepts) {
			return tcm.getAllTermConcepts();
		} else {
			return tcm.getLongerTermConcepts();
		}
	}

	
	@Override
	public List<TextTermConcepts> getTermConceptsForFile(String filepath) throws RemoteException {
		// Same path checks as getHealthConceptIDsForFile; an unusable path yields the longer term
		// concepts of an empty mapping.
		TextConceptMapper tcm = new TextConceptMapper(1);
		if (filepath != null) {
			File f = new File(filepath);
			if (f.exists() && f.isFile()) {	
				tcm.mapToHealthTaxonomy(new File(filepath));
			}
		}
		return tcm.getLongerTermConcepts();
	}
	
	@Override
	public List<CatScore> getTextCategories(String text) throws RemoteException {
		TextCat tc = new TextCat();
		// Builds a new TextCat per call and returns its category scores for the text.
		return tc.categorizeText(text);
	}

	@Override
	public HealthConcept getHealthConcept(String imuid) throws RemoteException {
		HealthConcept hc = getHealthConceptFiltered(imuid, -1);
		return hc;
	}
	
	/*
	 * health concept with its relations and k-values
	 */
	public HealthConcept getHealthConceptFiltered(String imuid, int term_excl_id) throws RemoteException {
		HealthConcept hc = null;
		
		CTNode node = ConceptTaxon.getInstance().getConceptNode(imuid, return_syns);        //return_syns controlled by cfg
		// An unknown imuid leaves hc null, with no relations or k-values.
		if (node != null) {			
			hc = new HealthConcept(node);
			// Relations are built from the same node.
			hc.setRelations(new HealthConceptRelations(node, true));
			KValues kv = ConceptTaxon.getInstance().getKValues(imuid);
			if (kv != null) {
				// K3 is set from the concept itself, to "health" or "nonhealth", before the
				// k-values are attached.
				kv.setK3(hc.isHealthRelated()?"health":"nonhealth");
				hc.setKValues(kv);
			}
		}
		return hc;
	}
	
	
	@Override
	public List<HealthConcept> getHealthConceptForExternalCode(
			int tx_id, String xcode) throws RemoteException {
		List<HealthConcept> list = new LinkedList<HealthConcept>();
		// Each imuid for the external code in taxonomy tx_id is expanded to a full HealthConcept,
		// and imuids with no concept node are dropped.
		Set<String> imuids = ConceptTaxon.getInstance().getImuidsForExternalCode(tx_id, xcode);
		HealthConcept hc;
		for (String imuid : imuids) {			
			hc = getHealthConcept(imuid);
			if (hc!=null) list.add(hc);
		}
		return list;
	}


	@Override
	public boolean isHealthConceptTerm(String term, String context)
			throws RemoteException {
		// A term with no concepts is not a health term, and an unambiguous one always is. Only an
		// ambiguous term goes to the rule engine with its context.
		List<String> cons = SynonymConceptMap.getInstance().getConcepts(term);
		if (cons!=null && cons.size()>0) {
			AmbiguityResolver resolver = new AmbiguityResolver();
			if(!resolver.isAmbiguous(term)) return true;
			
			//let the rule engine to make a decision
			return resolver.checkHealthConceptTermInText(term, context);
		}
		
		return false;
	}

	@Override
	public Set<String> allHomonyms() throws RemoteException {
		Set<String> homonyms = new HashSet<String>();
		// Term type 4 marks a homonym here: any term whose type set contains 4 is returned.
		Map<String, Set<Integer>> termIdMap = TermTypeMap.get().getTermIdMap();
		for(String term: termIdMap.keySet()) {
			if (termIdMap.get(term).contains(4)) {
				homonyms.add(term);
			}
		}
		return homonyms;
	}

	/*
	 * get synonyms of a concept
	 */
	@Override
	public List<String> getConceptTerms(String imuid, int term_excl_id)
			throws RemoteException {
		// Synonyms are always requested here, whatever return_syns holds. A term_excl_id of -1
		// returns every synonym, a value of 0 or more filters through TermTypeMap, and a value
		// below -1 falls through to the empty list.
		CTNode node = ConceptTaxon.getInstance().getConceptNode(imuid, true);
		if (node != null) {
			List<String> syns =  new ArrayList<String>(node.getSynonyms());
			if (term_excl_id == -1) {
				return syns;
			} else if (term_excl_id > -1) {
				return TermTypeMap.get().filterTerms(syns, term_excl_id);
			} 
		} 
		
		// Returned for an unknown imuid or a term_excl_id below -1.
		return new ArrayList<String>(0);
	}


	
	@Override
	public Set<String> getClassConceptImuids(String class_id)
			throws RemoteException {
		return ConceptTaxon.getInstance().getClassConceptImuids(class_id);
	}

	
	/*
	 * tag a query with Part-Of-Speech
	 */
	public Map<String, String> tagPos(String string) {
		// Returns the PosTagger tags for the string.
		return PosTagger.get().tag(string);
	}


	@Override
	public BNR getBnrForImuid(String imuid) throws RemoteException {
		// The BNR carries the shared autoBnr flag; its concept is null when the imuid is unknown.
		BNR bnr = new BNR();
		bnr.setAuto(this.autoBnr);
		HealthConcept hc = getHealthConcept(imuid);		
		bnr.setHealthConcept(hc);		
		return bnr;
	}
	
	@Override
	public BNR getBnrForQuery(String query) throws RemoteException {
		BNR bnr = new BNR();
		bnr.setAuto(this.autoBnr);
		// Uses the maximum health concept of the mapped query, which may be null.
		MappedHealthConcept mhc = this.getMaxHealthConceptInQuery(query);
		bnr.setHealthConcept(mhc);
		return bnr;
	}


	
	public DrMapper getDrConceptMapperForQuery(String q)
			throws RemoteException {
		// Maps doctors by pattern, then fills each DrConcept's specialty names by looking up its
		// specialty ids through ConceptTaxon.getCFNs.
		DrConceptMapping dcm = new DrConceptMapping();
		
		DrMapper drm = dcm.mapDoctorsByPattern(q);	
		
		//fill DrConcept with name of Specialties
		for (DrConcept c: drm.getConcepts()) {
			c.setSpecialtyNames(ConceptTaxon.getInstance().getCFNs(c.getSpecialties()));
		}
		return drm;
	}

	public DrMapper getDrConceptMapperForQuery(String q, boolean pattern) throws RemoteException {
		DrConceptMapping dcm = new DrConceptMapping();
		
		DrMapper drm;
		// true gives the same pattern mapping as the one-argument overload; false uses mapDoctor
		// on the whole string.
		if (pattern) {
			drm = dcm.mapDoctorsByPattern(q);	
		} else {
			drm = dcm.mapDoctor(q);
		}
		//fill DrConcept with name of Specialties
		for (DrConcept c: drm.getConcepts()) {
			c.setSpecialtyNames(ConceptTaxon.getInstance().getCFNs(c.getSpecialties()));
		}
		return drm;
	}

	@Override
	public String getK2ForK1(String k1) {
		// The k-value lookups here hand off to ConceptTaxon.
		return ConceptTaxon.getInstance().getK2ForK1(k1);
	}
	
	@Override
	public String getK3ForK2(String k2) {
		return ConceptTaxon.getInstance().getK3ForK2(k2);
	}
 
	//return health concept mapping for a partner organization
	public HealthConceptMapper getPartnerHealthConceptMapperForQuery(
			String partner, String q) throws RemoteException {
		// The partner name picks the mapper's taxonomy; no doctor mapping is attached.
		QueryConceptMapper qcm = new QueryConceptMapper(partner);
		qcm.mapQueryToHealthTaxonomy(q);

		HealthConceptMapper mapper = qcm.getHealthConceptMapper();
		return mapper;
	}
	
	public static void main(String[] args) throws Exception {
		// The cast holds only if QueryEngine returns this implementation; its constructor loads
		// the full knowledge base first.
		QueryServiceImpl service = (QueryServiceImpl) QueryEngine.getQueryService();
		service.testGetHealthConceptMapperForIndexing();
		service.testGetHealthConceptMapperForIndexingExactly();

		// The text before "@" in the runtime name is the process id on common JVMs, printed so the
		// process can be ended by hand.
		System.out.printf("I'm done. If I'm hanging, kill me (kill -9 %s), or MMOE may happen for an unknown reasons.\n", ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
	}

	/**
	 * The combined "body image blood banks" phrase shows how two concepts in one query are
	 * reported, next to each half on its own.
	 */
	private void testGetHealthConceptMapperForIndexing() throws RemoteException {
		runHealthConceptMapperForIndexing("anger management");
		runHealthConceptMapperForIndexing("body image");
		runHealthConceptMapperForIndexing("bottle feeding procedure");
		runHealthConceptMapperForIndexing("blood banks");
		runHealthConceptMapperForIndexing("body image blood banks");
		runHealthConceptMapperForIndexing("Hyperglycinemia with Ketosis and Leukopenia");
	}

	private void testGetHealthConceptMapperForIndexingExactly() throws RemoteException {
		runHealthConceptMapperForIndexingExactly("anger management");
		runHealthConceptMapperForIndexingExactly("body image");
		runHealthConceptMapperForIndexingExactly("bottle feeding procedure");
		runHealthConceptMapperForIndexingExactly("blood banks");
		runHealthConceptMapperForIndexingExactly("body image blood banks");
		runHealthConceptMapperForIndexingExactly("Hyperglycinemia with Ketosis and Leukopenia");
	}

	private void runHealthConceptMapperForIndexing(String q) throws RemoteException {
		System.out.printf("Running runHealthConceptMapperForIndexing(\"%s\")\n", q);
		HealthConceptMapper hcm = getHealthConceptMapperForIndexing(q);
		listAllConcepts(hcm);
	}

	private void runHealthConceptMapperForIndexingExactly(String q) throws RemoteException {
		System.out.printf("Running runHealthConceptMapperForIndexingExactly(\"%s\")\n", q);
		HealthConceptMapper hcm = getHealthConceptMapperForIndexingExactly(q);
		listAllConcepts(hcm);
	}

	/**
	 * hcm must not be null. The method prints the concept count and then each mapped concept's
	 * matched query text on an indented line.
	 */
	private void listAllConcepts(HealthConceptMapper hcm) {
		List<MappedHealthConcept> concepts = hcm.getAllConcepts();
		int numConcepts = concepts.size();
		System.out.printf("%d concepts found\n", numConcepts);
		for (MappedHealthConcept mhc : concepts) {
			System.out.printf("\t%s\n", mhc.getQuery());
		}
	}

	@Override
	public Set<ConceptTaxon.STY> getSemanticTypesForStyGroup(String styGroup) throws RemoteException {
		// Hands off to ConceptTaxon, which returns the semantic types in the named group.
		return ConceptTaxon.getInstance().getSemanticTypesForStyGroup(styGroup);
	}
}
