/*
 * Declares a remote interface whose operations mostly take strings and return concept, mapper,
 * term, category and set types. It extends java.rmi.Remote, and every method declares
 * RemoteException, so a caller holding a stub must handle a remote failure on each call. The
 * interface holds no state and requires no call order. Several operations come as overloads that
 * add an lng_id, extra identifiers or filter sets to the same string input.
 */
package com.selrilin.query;

import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.mapping.BNR;
import com.selrilin.query.mapping.TextTermConcepts;
import com.selrilin.query.textmining.CatScore;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extending Remote lets implementations be exported over RMI. Any method added here must also
 * declare RemoteException, or RMI rejects the interface when an implementation is exported.
 */
public interface QueryService extends Remote {
	public List<MappedHealthConcept> getHealthConceptsInQuery(String q) throws RemoteException;

	public MappedHealthConcept getMaxHealthConceptInQuery(String q) throws RemoteException;

	public HealthConceptMapper getHealthConceptMapperForQuery(String q) throws RemoteException;

	/**
	 * The instrumenting wrapper counts this overload and the one-argument form under one shared
	 * key. The String and List forms below each get a key of their own.
	 */
	public HealthConceptMapper getHealthConceptMapperForQuery(String q, int lng_id) throws RemoteException;

	public HealthConceptMapper getHealthConceptMapperForQuery(String q,String sid) throws RemoteException;

	public HealthConceptMapper getHealthConceptMapperForQuery(String q,List<String> ids) throws RemoteException;

	/**
	 * The instrumenting wrapper answers this form by calling the lng_id overload with 1, and it
	 * does the same for the negative-terms pair.
	 */
	public Map<String, Set<String>> getConceptAndPositiveTermsForHomony(String norm_con_term)  throws RemoteException;

	public Map<String, Set<String>> getConceptAndPositiveTermsForHomony(String norm_con_term,int lng_id)  throws RemoteException;

	public Map<String, Set<String>> getConceptAndNegativeTermsForHomony(String norm_con_term)  throws RemoteException;

	public Map<String, Set<String>> getConceptAndNegativeTermsForHomony(String norm_con_term,int lng_id)  throws RemoteException;

	public Set<String> selectTermsInText(String text, Set<String> norm_terms)  throws RemoteException;

	public HealthConceptMapper getHealthConceptMapperForIndexing(String q) throws RemoteException;

	public HealthConceptMapper getHealthConceptMapperForIndexing(String q,int lng_id) throws RemoteException;

	/**
	 * Despite the deprecation marker, this is still part of the contract, so every implementation
	 * must provide it.
	 */
	@Deprecated
	public HealthConceptMapper getHealthConceptMapperForIndexingSentences(String q) throws RemoteException;

	public HealthConceptMapper getHealthConceptMapperForIndexingExactly(String q) throws RemoteException;

	public HealthConceptMapper getHealthConceptMapperForIndexingExactly(String q,int lng_id) throws RemoteException;


	/**
	 * The instrumenting wrapper's shorter indexing overloads pass null for both sets, so an
	 * implementation reached through it receives nulls here.
	 */
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q, Set<Integer> ceSet, Set<Integer> teSet) throws RemoteException;

	public HealthConceptMapper getHealthConceptMapperForIndexing(String q, int lng_id, Set<Integer> ceSet, Set<Integer> teSet) throws RemoteException ;

	public List<TextTermConcepts> getTermConceptsForText(String text) throws RemoteException;

	public List<TextTermConcepts> getTermConceptsForText(String text,int lng_id) throws RemoteException;

	/**
	 * Through the instrumenting wrapper, this form becomes the five-argument call with format 1
	 * and allconcepts false.
	 */
	public List<TextTermConcepts> getTermConceptsForText(String text, int app,int lng_id) throws RemoteException;

	public List<TextTermConcepts> getTermConceptsForText(String text, int format, int app,boolean allconcepts) throws RemoteException;

	public List<TextTermConcepts> getTermConceptsForText(String text, int format, int app,boolean allconcepts,int lng_id) throws RemoteException;

	public List<TextTermConcepts> getTermConceptsForFile(String filepath) throws RemoteException;

	public List<CatScore> getTextCategories(String text) throws RemoteException;

	public Set<String> allHomonyms() throws RemoteException;

	public HealthConcept getHealthConcept(String imuid) throws RemoteException;

	public List<HealthConcept> getHealthConceptForExternalCode(int tx_id, String ecode) throws RemoteException;

	public List<String> getConceptTerms(String imuid, int term_excl_id) throws RemoteException;

	public boolean isHealthConceptTerm(String term, String context) throws RemoteException;

	public BNR getBnrForImuid(String imuid)  throws RemoteException;

	public BNR getBnrForQuery(String query)  throws RemoteException;

	public Set<String> getClassConceptImuids(String class_id) throws RemoteException;

	public String getK2ForK1(String k1) throws RemoteException ;

	public String getK3ForK2(String k2) throws RemoteException ;

	public Set<ConceptTaxon.STY> getSemanticTypesForStyGroup(String styGroup) throws RemoteException ;
}
