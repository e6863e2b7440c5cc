/*
 * Wraps a QueryService and passes each call through to it, keeping answers for some mapper and
 * concept lookups in memory when the qe config turns caching on. The wrapped service is set by
 * setService or, on first use, fetched from QueryEngine. Three bounded LRU maps hold the answers:
 * one for query mappers, one for indexing mappers and one for concepts. Each cached method checks
 * its map, calls the service on a miss and stores the result, while the other methods delegate
 * unchanged.
 */
package com.selrilin.query.remote.client;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.MappedHealthConcept;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.mapping.BNR;
import com.selrilin.query.mapping.TextTermConcepts;
import com.selrilin.query.textmining.CatScore;
import com.selrilin.util.Config;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

/**
 * Caching is fixed once, in the constructor; when it is off every method is a plain pass-through
 * and the three maps stay null.
 */
public class QueryServiceCache implements QueryService {
	
	private static final Logger LOGGER = Logger.getLogger(QueryServiceCache.class);
	
	/**
	 * Delegate for every call; null until setService or the first getService call fills it.
	 */
	private QueryService service;
	/**
	 * Guards every map access, so the maps are only read or written when this is true, which also
	 * keeps the null maps untouched when caching is off.
	 */
	private boolean cached=false;
	/**
	 * Holds single concepts under String imuid keys and concept lists under taxonomy id and code
	 * list keys.
	 */
	private LRUMap conceptCache;
	private LRUMap queryMapperCache;
	/**
	 * Shared by all indexing methods; each key starts with a tag string naming its method, so
	 * entries from different methods never match.
	 */
	private LRUMap inxMapperCache;
	
	/**
	 * Entry limit for each map when the config gives no remote_cache_size.
	 */
	public final static int DEFAULT_CACHE_SIZE =10000;
	
	public QueryServiceCache(){
		cached = Config.getConfig("qe").getValueAsBoolean("remote_cache", false);
		if(cached){
			LOGGER.info("use cache for remote client");
			int max_size = Config.getConfig("qe").getValueAsInt("remote_cache_size", DEFAULT_CACHE_SIZE);
			// Each map holds at most max_size entries and drops the least recently used one to
			// make room for a new put.
			conceptCache = new LRUMap(max_size, true);
			queryMapperCache = new LRUMap(max_size, true);
			inxMapperCache = new LRUMap(max_size, true);
		}
	}
	
	public void setService(QueryService qs){
		this.service=qs;
	}
	
	public QueryService getService() {
		// Fetches the engine's service lazily, so a service given to setService before the first
		// call is used instead.
		if(service==null){
			this.service = QueryEngine.getQueryService();	
		}
		return service;
	}
	
	/**
	 * Not cached: each call goes to the service.
	 */
	public List<MappedHealthConcept> getHealthConceptsInQuery(String q) throws RemoteException {
		return getService().getHealthConceptsInQuery(q);
	}

	@Override
	public MappedHealthConcept getMaxHealthConceptInQuery(String q)
			throws RemoteException {
		return getService().getMaxHealthConceptInQuery(q);
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q)
			throws RemoteException {
		// Uses containsKey rather than a null check on get, so a null answer from the service is
		// stored and later returned without a second remote call; a hit also marks the entry as
		// most recently used.
		if(cached && queryMapperCache.containsKey(q)){
			return (HealthConceptMapper) queryMapperCache.get(q);
		}
		HealthConceptMapper mapper = getService().getHealthConceptMapperForQuery(q);
		if(cached){
			queryMapperCache.put(q, mapper);
		}
		return mapper;
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q,
			int lng_id) throws RemoteException {
		
		// The key is the query with the language id; the one-argument overload keys on the bare
		// query in this map.
		Object key = Arrays.asList(q, lng_id);
		// A List key never equals a String key, so the two overloads keep separate entries for the
		// same query, e.g. "flu" and [flu, 2].
		if(cached && queryMapperCache.containsKey(key)){
			return (HealthConceptMapper) queryMapperCache.get(key);
		}
		HealthConceptMapper mapper = getService().getHealthConceptMapperForQuery(q,lng_id);
		if(cached){
			queryMapperCache.put(key, mapper);
		}
		return mapper;
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q, String id)
			throws RemoteException {
		return getService().getHealthConceptMapperForQuery(q,id);
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q,
			List<String> ids) throws RemoteException {
		return getService().getHealthConceptMapperForQuery(q,ids);
	}

	@Override
	public Map<String, Set<String>> getConceptAndPositiveTermsForHomony(
			String norm_con_term) throws RemoteException {

		return getService().getConceptAndPositiveTermsForHomony(norm_con_term);
	}

	@Override
	public Map<String, Set<String>> getConceptAndPositiveTermsForHomony(
			String norm_con_term, int lng_id) throws RemoteException {
		return getService().getConceptAndPositiveTermsForHomony(norm_con_term,lng_id);
	}

	@Override
	public Map<String, Set<String>> getConceptAndNegativeTermsForHomony(
			String norm_con_term) throws RemoteException {
		return getService().getConceptAndNegativeTermsForHomony(norm_con_term);
	}

	@Override
	public Map<String, Set<String>> getConceptAndNegativeTermsForHomony(
			String norm_con_term, int lng_id) throws RemoteException {
		return getService().getConceptAndNegativeTermsForHomony(norm_con_term,lng_id);
	}

	@Override
	public Set<String> selectTermsInText(String text, Set<String> norm_terms)
			throws RemoteException {
		return getService().selectTermsInText(text, norm_terms);
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q) throws RemoteException {
		// Passing null sets makes this call share one entry with a three-argument call given two
		// null sets, under the key [Indexing, q, null, null].
		return getHealthConceptMapperForIndexing(q, null, null);
	}
	
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q, Set<Integer> ceSet, Set<Integer> teSet)
			throws RemoteException {
		// Each indexing call keys its answers by its name and what it was asked.
		Object key = Arrays.asList("Indexing", q, ceSet, teSet);
		// Arrays.asList compares element by element, so equal sets passed in separate calls still
		// give a hit; the key holds the caller's set objects themselves.
		if(cached && inxMapperCache.containsKey(key)){
			return (HealthConceptMapper) inxMapperCache.get(key);
		}
		HealthConceptMapper mapper = getService().getHealthConceptMapperForIndexing(q, ceSet, teSet);
		if(cached){
			inxMapperCache.put(key, mapper);
		}
		return mapper;
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q, int lng_id)
			throws RemoteException {
		// Passes null sets, so this call shares its entry with the four-argument call given the
		// same language and two null sets.
		return getHealthConceptMapperForIndexing(q, lng_id, null, null);
	}
	
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q, int lng_id,Set<Integer> ceSet, Set<Integer> teSet)
			throws RemoteException {
		// With lng_id the key has five elements, so it never matches the four-element key of the
		// overload without a language, e.g. [Indexing, flu, 2, null, null].
		Object key = Arrays.asList("Indexing", q, lng_id, ceSet, teSet);
		if(cached && inxMapperCache.containsKey(key)){
			return (HealthConceptMapper) inxMapperCache.get(key);
		}
		HealthConceptMapper mapper = getService().getHealthConceptMapperForIndexing(q,lng_id, ceSet, teSet);
		if(cached){
			inxMapperCache.put(key, mapper);
		}
		return mapper;
	}
	
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingSentences(
			String q) throws RemoteException {
		// Tagged IndexingSentences so a sentence mapper for q is never returned for an Indexing or
		// IndexingExactly lookup of the same q.
		Object key = Arrays.asList("IndexingSentences", q);
		if(cached && inxMapperCache.containsKey(key)){
			return (HealthConceptMapper) inxMapperCache.get(key);
		}
		HealthConceptMapper mapper = getService().getHealthConceptMapperForIndexingSentences(q);
		if(cached){
			inxMapperCache.put(key, mapper);
		}
		return mapper;
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingExactly(
			String q) throws RemoteException {
		// Language 1 is the default here, so this call and the two-argument call with 1 share the
		// key [IndexingExactly, q, 1].
		return getHealthConceptMapperForIndexingExactly(q, 1);
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingExactly(
			String q, int lng_id) throws RemoteException {

		Object key = Arrays.asList("IndexingExactly", q, lng_id);
		if(cached && inxMapperCache.containsKey(key)){
			return (HealthConceptMapper) inxMapperCache.get(key);
		}
		HealthConceptMapper mapper = getService().getHealthConceptMapperForIndexingExactly(q,lng_id);
		if(cached){
			inxMapperCache.put(key, mapper);
		}
		return mapper;
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text)
			throws RemoteException {
		return getService().getTermConceptsForText(text);
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int lng_id)
			throws RemoteException {
		return getService().getTermConceptsForText(text,lng_id);
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text,
			int format, int lng_id) throws RemoteException {
		return getService().getTermConceptsForText(text,format,lng_id);
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text,
			int format, int app, boolean allconcepts) throws RemoteException {
		return getService().getTermConceptsForText(text,format, app, allconcepts);
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text,
			int format, int app, boolean allconcepts, int lng_id)
			throws RemoteException {
		return getService().getTermConceptsForText(text, format, app, allconcepts, lng_id);
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForFile(String filepath)
			throws RemoteException {
		return getService().getTermConceptsForFile(filepath);
	}

	@Override
	public List<CatScore> getTextCategories(String text) throws RemoteException {
		return getService().getTextCategories(text);
	}

	/**
	 * caches concepts looked up by imuid
	 */
	@Override
	public HealthConcept getHealthConcept(String imuid)
			throws RemoteException {
		// Same pattern as the mapper caches: a miss costs one remote call, after which the result,
		// even null, is served from memory until evicted.
		if(cached && conceptCache.containsKey(imuid)){
			return (HealthConcept) conceptCache.get(imuid);
		}
		HealthConcept concept = getService().getHealthConcept(imuid);
		if(cached){
			conceptCache.put(imuid, concept);
		}
		return concept;
	}

	@Override
	public List<HealthConcept> getHealthConceptForExternalCode(int tx_id,
			String xcode) throws RemoteException {
		// Keyed by taxonomy id and code, apart from the single concepts this map holds by imuid.
		Object key = Arrays.asList(tx_id, xcode);
		if(cached && conceptCache.containsKey(key)){
			// The cast is unchecked; list keys only ever receive the lists stored below, while
			// single concepts sit under String keys.
			return (List<HealthConcept>) conceptCache.get(key);
		}
		List<HealthConcept> concepts = getService().getHealthConceptForExternalCode(tx_id, xcode);
		if(cached){
			conceptCache.put(key, concepts);
		}
		return concepts;
	}
	
	@Override
	public Set<String> getClassConceptImuids(String class_id) throws RemoteException {
		return getService().getClassConceptImuids(class_id);
	}

	@Override
	public List<String> getConceptTerms(String imuid, int term_excl_id) throws RemoteException {
		return getService().getConceptTerms(imuid, term_excl_id);
	}

	@Override
	public boolean isHealthConceptTerm(String term, String context) throws RemoteException {
		return getService().isHealthConceptTerm(term, context);
	}

	/**
	 * no caching style
	 */
	@Override
	public BNR getBnrForImuid(String imuid) throws RemoteException {
		// Goes to the service on every call, like each method below it.
		return getService().getBnrForImuid(imuid);
	}

	@Override
	public BNR getBnrForQuery(String query) throws RemoteException {
		return getService().getBnrForQuery(query);
	}

	@Override
	public String getK2ForK1(String k1) throws RemoteException {
		return getService().getK2ForK1(k1);
	}

	@Override
	public String getK3ForK2(String k2) throws RemoteException {
		return getService().getK3ForK2(k2);
	}

	@Override
	public Set<String> allHomonyms() throws RemoteException {
		return getService().allHomonyms();
	}

	@Override
	public Set<ConceptTaxon.STY> getSemanticTypesForStyGroup(String styGroup)
			throws RemoteException {
		return getService().getSemanticTypesForStyGroup(styGroup);
	}


}
