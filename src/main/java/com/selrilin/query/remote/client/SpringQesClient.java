/*
 * Forwards each QueryService call to a delegate set through setQueryService. For almost every
 * method it turns any exception from that delegate into a logged error plus a fallback result, so
 * callers of text mapping, concept lookup and homonym queries keep running when the delegate
 * fails. Fallbacks differ by method: an empty collection, a new mapper or concept built from the
 * input, a new BNR, false, or null. Several overloads fill in default arguments and call this
 * class's own fuller overload, so they share its handler. The delegate must be set before any
 * call, and allHomonyms and getSemanticTypesForStyGroup pass exceptions straight through.
 */
package com.selrilin.query.remote.client;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.MappedHealthConcept;
import com.selrilin.query.QueryService;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.mapping.BNR;
import com.selrilin.query.mapping.TextTermConcepts;
import com.selrilin.query.textmining.CatScore;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SpringQesClient implements QueryService {

	/**
	 * Shared by all instances. Handlers that pass the exception as the second argument also log
	 * its stack trace.
	 */
	private static final Logger LOGGER = Logger.getLogger(SpringQesClient.class);
	
	/**
	 * The delegate that does the real work, null until setQueryService runs. A call made on null
	 * raises NullPointerException, which the catching methods below treat like any other failure.
	 */
	private QueryService queryService;
	
	/**
	 * Stores the delegate that every later call is forwarded to. Nothing checks it for null.
	 */
	public void setQueryService(QueryService service) {
		queryService = service;
	}
	
	@Override
	public List<MappedHealthConcept> getHealthConceptsInQuery(String q) {
		
		// Starts as null, but both branches assign it. On failure the caller receives an empty
		// mutable ArrayList rather than null.
		List<MappedHealthConcept> l = null;
		
		try {
			l = queryService.getHealthConceptsInQuery(q);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			l = new ArrayList<MappedHealthConcept>();
		}
		
		return l;
	}
	
	@Override
	public MappedHealthConcept getMaxHealthConceptInQuery(String q) {
		
		MappedHealthConcept l = null;
		
		try {
			l = queryService.getMaxHealthConceptInQuery(q);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			// Unlike the list method above, failure yields null here, so a null result can come
			// either from a failure or from the delegate itself.
			l = null;
		}
		
		return l;
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q) {
		
		HealthConceptMapper mapper = null;
		
		try {
			mapper = queryService.getHealthConceptMapperForQuery(q);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			// The fallback is a new mapper constructed from q, so callers get a non-null mapper
			// instead of an exception.
			mapper = new HealthConceptMapper(q);
		}
		
		return mapper;
	}
	
	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q, int lng_id) {
		
		HealthConceptMapper mapper = null;
		
		try {
			mapper = queryService.getHealthConceptMapperForQuery(q, lng_id);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			mapper = new HealthConceptMapper(q);
		}
		
		return mapper;
	}
	
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q) {
		// Passes null for both sets and calls this class's own three-argument overload, so a
		// delegate failure still ends in the fallback mapper there.
		return getHealthConceptMapperForIndexing(q, null, null);
	}
	
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q, Set<Integer> ceSet, Set<Integer> teSet) {
		
		HealthConceptMapper mapper = null;
		
		try {
			// Either set may be null, as the one-argument overload sends, and is forwarded
			// unchanged.
			mapper = queryService.getHealthConceptMapperForIndexing(q, ceSet, teSet);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			mapper = new HealthConceptMapper(q);
		}
		
		return mapper;
	}
	
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q, int lng_id) {
		// Same pattern with a language id: both sets become null and the four-argument overload
		// below does the forwarding and the fallback.
		return getHealthConceptMapperForIndexing(q, lng_id, null, null);
	}
	
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q, int lng_id, Set<Integer> ceSet, Set<Integer> teSet) {
		
		HealthConceptMapper mapper = null;
		
		try {
			mapper = queryService.getHealthConceptMapperForIndexing(q, lng_id, ceSet, teSet);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			mapper = new HealthConceptMapper(q);
		}
		
		return mapper;
	}
	
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingSentences(String sentences) {

		HealthConceptMapper mapper = null;
		
		try {
			mapper = queryService.getHealthConceptMapperForIndexingSentences(sentences);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			// The fallback mapper is built from the whole sentences string, the same text that was
			// sent to the delegate.
			mapper = new HealthConceptMapper(sentences);
		}
		
		return mapper;
	}	

	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingExactly(String q) throws RemoteException {
		
		HealthConceptMapper mapper = null;
		
		try {
			// Although the method is declared to throw RemoteException, a RemoteException from the
			// delegate is an Exception and lands in this handler, so callers receive the fallback
			// mapper instead.
			mapper = queryService.getHealthConceptMapperForIndexingExactly(q);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			mapper = new HealthConceptMapper(q);
		}
		
		return mapper;
	}
	
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingExactly(String q, int lng_id) throws RemoteException {
		
		HealthConceptMapper mapper = null;
		
		try {
			mapper = queryService.getHealthConceptMapperForIndexingExactly(q, lng_id);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			mapper = new HealthConceptMapper(q);
		}
		
		return mapper;
	}
	
	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q, String id) {
		
		HealthConceptMapper mapper = null;
		
		try {
			mapper = queryService.getHealthConceptMapperForQuery(q, id);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			mapper = new HealthConceptMapper(q);
		}
		
		return mapper;
	}

	/**
	 * Same fallback as the other query overloads. The ids list is forwarded as given, whether null
	 * or empty.
	 */
	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q, List<String> ids) {
		
		HealthConceptMapper mapper = null;
		
		try {
			mapper = queryService.getHealthConceptMapperForQuery(q, ids);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			mapper = new HealthConceptMapper(q);
		}
		
		return mapper;
	}

	@Override
	public Map<String,Set<String>> getConceptAndPositiveTermsForHomony(String norm_con_term) {
		
		Map<String,Set<String>> map = null;
		
		try {
			map = queryService.getConceptAndPositiveTermsForHomony(norm_con_term);
		} catch (Exception e) {
			// Logs only the exception's string form. With no throwable argument, log4j prints no
			// stack trace, unlike the handlers above.
			LOGGER.error(e);
			// The caller gets an empty HashMap, which looks the same as a term with no concepts.
			map = new HashMap<String,Set<String>>();
		}
		
		return map;
	}
	
	@Override
	public Map<String,Set<String>> getConceptAndPositiveTermsForHomony(String norm_con_term, int lng_id) {
		
		Map<String,Set<String>> map = null;
		
		try {
			map = queryService.getConceptAndPositiveTermsForHomony(norm_con_term, lng_id);
		} catch (Exception e) {
			LOGGER.error(e);
			map = new HashMap<String,Set<String>>();
		}
		
		return map;
	}
	
	@Override
	public Map<String,Set<String>> getConceptAndNegativeTermsForHomony(String norm_con_term) {
		
		Map<String,Set<String>> map = null;
		
		try {
			map = queryService.getConceptAndNegativeTermsForHomony(norm_con_term);
		} catch (Exception e) {
			LOGGER.error(e);
			map = new HashMap<String,Set<String>>();
		}
		
		return map;
	}
	
	@Override
	public Map<String,Set<String>> getConceptAndNegativeTermsForHomony(String norm_con_term, int lng_id) {
		
		Map<String,Set<String>> map = null;
		
		try {
			map = queryService.getConceptAndNegativeTermsForHomony(norm_con_term, lng_id);
		} catch (Exception e) {
			LOGGER.error(e);
			map = new HashMap<String,Set<String>>();
		}
		
		return map;
	}
	
	@Override
	public Set<String> selectTermsInText(String text, Set<String> norm_terms) {
		
		Set<String> set = null;
		
		try {
			// On failure this returns an empty set, which looks the same as the delegate finding
			// none of norm_terms in text.
			set = queryService.selectTermsInText(text, norm_terms);
		} catch (Exception e) {
			LOGGER.error(e);
			set = new HashSet<String>();
		}
		
		return set;
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text) {
	
		List<TextTermConcepts> list = null;
		
		try {
			list = queryService.getTermConceptsForText(text);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			list = new ArrayList<TextTermConcepts>();
		}
		
		return list;
	}
	
	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int lng_id) {
	
		List<TextTermConcepts> list = null;
		
		try {
			list = queryService.getTermConceptsForText(text, lng_id);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			list = new ArrayList<TextTermConcepts>();
		}
		
		return list;
	}
	
	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int app, int lng_id) throws RemoteException {
		// Fills in defaults and calls this class's five-argument overload, with format 1 and
		// allconcepts false. For example, (text, 3, 2) becomes (text, 1, 3, false, 2).
		return getTermConceptsForText(text, 1, app, false, lng_id);
	}
	
	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int format, int app, boolean allconcepts) throws RemoteException {
		
		// Defaults lng_id to 1. For example, (text, 2, 5, true) becomes (text, 2, 5, true, 1).
		return getTermConceptsForText(text, format, app, allconcepts, 1);
	}
	
	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int format, int app, boolean allconcepts, int lng_id) throws RemoteException {
		
		List<TextTermConcepts> list = null;
		
		try {
			list = queryService.getTermConceptsForText(text, format, app, allconcepts, lng_id);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			list = new ArrayList<TextTermConcepts>();
		}
		
		return list;
	}
	
	@Override
	public List<TextTermConcepts> getTermConceptsForFile(String filepath) {
	
		List<TextTermConcepts> list = null;
		
		try {
			list = queryService.getTermConceptsForFile(filepath);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			list = new ArrayList<TextTermConcepts>();
		}
		
		return list;
	}
	
	@Override
	public List<CatScore> getTextCategories(String text) {
		// Returns from inside try and catch directly instead of through a local, with the same
		// empty-list fallback.
		try {
			return queryService.getTextCategories(text);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			return new ArrayList<CatScore>();
		}
	}
	
	@Override
	public HealthConcept getHealthConcept(String imuid) {
		
		HealthConcept o = null;
		
		try {
			o = queryService.getHealthConcept(imuid);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			// The fallback builds a HealthConcept from the requested id alone, so callers get a
			// non-null object carrying imuid.
			o = new HealthConcept(imuid);
		}
		
		return o;
	}

	@Override
	public List<HealthConcept> getHealthConceptForExternalCode(int tx_id, String xcode) {
		
		List<HealthConcept> list = null;
		
		try {
			list = queryService.getHealthConceptForExternalCode(tx_id, xcode);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			// Failure returns null rather than an empty list, unlike getConceptTerms below, so
			// callers that iterate the result need a null check.
			list = null;
		}
		
		return list;
	}
	
	@Override
	public Set<String> getClassConceptImuids(String class_id) throws RemoteException {
		
		Set<String> set = null;
		
		try {
			set = queryService.getClassConceptImuids(class_id);
		} catch (Exception e) {
			// Logs only the exception text, with no stack trace, and then returns null.
			LOGGER.error(e);
			set = null;
		}
		
		return set;
	}

	@Override
	public List<String> getConceptTerms(String imuid, int term_excl_id) {

		List<String> list = null;
		
		try {
			list = queryService.getConceptTerms(imuid, term_excl_id);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			list = new ArrayList<String>();
		}
		
		return list;
	}

	@Override
	public boolean isHealthConceptTerm(String term, String context) {

		boolean bln = false;
		
		try {
			bln = queryService.isHealthConceptTerm(term, context);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			// A failed lookup reads as false, the same answer given for a term that is not a
			// health concept term.
			bln = false;
		}
		
		return bln;
	}

	@Override
	public BNR getBnrForImuid(String imuid) {
		
		BNR bnr = null;
		
		try {
			bnr = queryService.getBnrForImuid(imuid);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			// Failure yields a newly constructed BNR rather than null.
			bnr = new BNR();
		}
		
		return bnr;
	}

	@Override
	public BNR getBnrForQuery(String query) {
		
		BNR bnr = null;
		
		try {
			bnr = queryService.getBnrForQuery(query);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			bnr = new BNR();
		}
		
		return bnr;
	}

	@Override
	public String getK2ForK1(String k1) {
		
		String k2 = null;
		
		try {
			k2 = queryService.getK2ForK1(k1);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			// Null on failure. Passing this result on to getK3ForK2 forwards that null to the
			// delegate.
			k2 = null;
		}
		
		return k2;
	}

	@Override
	public String getK3ForK2(String k2) {
		
		String k3 = null;
		
		try {
			k3 = queryService.getK3ForK2(k2);
		} catch (Exception e) {
			LOGGER.error("failed to get remote query service! " + e, e);
			k3 = null;
		}
		
		return k3;
	}

	@Override
	public Set<String> allHomonyms() throws RemoteException {
		// No try/catch here. Exceptions, including RemoteException and a NullPointerException when
		// no delegate is set, reach the caller.
		return queryService.allHomonyms();
	}

	@Override
	public Set<ConceptTaxon.STY> getSemanticTypesForStyGroup(String styGroup) throws RemoteException {
		// Like allHomonyms, failures propagate rather than falling back.
		return queryService.getSemanticTypesForStyGroup(styGroup);
	}
}
