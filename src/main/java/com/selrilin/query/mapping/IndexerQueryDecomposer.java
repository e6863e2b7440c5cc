/*
 * Maps query text to health concepts for indexing, using the analyzer, taxon and language settings
 * inherited from QueryDecomposer. mapHealthConcepts splits the tokenized query into subqueries of
 * every size and keys each one by its sorted form. It gathers the concept nodes found through the
 * synonym map into MappedTerm objects on a QueryConcept. mapHealthConceptsExactly looks up the
 * whole query as a single term. The knowledge base, term and term type data must be initialized
 * first, as main shows, and both methods log any error and return whatever was mapped before it.
 */
package com.selrilin.query.mapping;

import com.selrilin.query.QueryConcept;
import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.IConceptTaxon;
import com.selrilin.query.kb.ISynonymConceptMap;
import com.selrilin.query.kb.KBManager;
import com.selrilin.query.kb.SynonymConceptMap;
import com.selrilin.query.kb.TermManager;
import com.selrilin.query.kb.TermTypeMap;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class IndexerQueryDecomposer extends QueryDecomposer {

	/** log4j logger */
	private static final Logger LOGGER = Logger.getLogger(IndexerQueryDecomposer.class);

	/**
	 * Passes no exclusion sets, so the domain and term type filters are skipped.
	 */
	public IndexerQueryDecomposer(ConceptAnalyzer ca, IConceptTaxon txn, ISynonymConceptMap map) {
		this(ca, txn, map, null, null);
	}
	
	public IndexerQueryDecomposer(ConceptAnalyzer ca, IConceptTaxon txn, ISynonymConceptMap map,
			Set<Integer> conceptExclusionDomainIdSet, Set<Integer> termExclusionTermTypeSet) {
		super(ca, txn, map, conceptExclusionDomainIdSet, termExclusionTermTypeSet);		
	}
	
	/**
	 * Map health concepts for indexing.
	 */
	@Override
	public QueryConcept mapHealthConcepts(String query) {
		long start = System.nanoTime();
		QueryConcept qc = new QueryConcept(query);
		try {
			//tokenize query without any filter first:
			String[] tokens = analyzer.analyzeString(query, false);//include stopwords here
			
			qc.setTokens(tokens);
			
			// Element i holds subqueries of i+1 tokens, which is why i+1 is stored as the token
			// count below.
			List<String>[] subqueries = composeSubqueriesBySize(tokens);
			
			if (subqueries != null) {
				SynonymConceptMap map = SynonymConceptMap.getInstance();
				int size = subqueries.length;
				for (int i=size-1; i>=0; i--) {//break up - large or phrase up first
					List<String> ite = subqueries[i];
					for (String sub : ite) {
						// The sorted form is the lookup key, matching mapHealthConceptsExactly,
						// which sorts its tokens before the same lookup.
						String sub_sort = analyzer.alphaSort(sub);
						
						MappedTerm mt = new MappedTerm(sub);

						if (termExclusionTermTypeSet!=null && termExclusionTermTypeSet.size()>0) {
							boolean exclusion = false;
							for (int termType : mt.getTermTypes()) {
								if (termExclusionTermTypeSet.contains(termType)) {
									exclusion = true;
									break;
								}
							}
							if (exclusion) {
								continue;
							}
						}

						mt.setTokenCount(i+1);//remember number of tokens from subquery
						mt.setNormalizedTerm(sub_sort);
						// Concept ids come from the SynonymConceptMap singleton fetched above, not
						// from the map given to the constructor.
						List<String> idList = map.getIndexingConceptsForNormalizedSynonym(sub_sort, lngId);
						if (idList != null && idList.size()>0) {
							for (String id: idList) {
								CTNode nod = taxon.getConceptNode(id, return_syns);
								if (nod!=null) {
									
									// The continue here skips only the current node. With excluded
									// domains {5}, a node in domains [2, 5] is dropped while the
									// term's other ids are still tried.
									if (conceptExclusionDomainIdSet!=null && conceptExclusionDomainIdSet.size()>0) {
										boolean exclusion = false;
										for (int domainId : nod.getDomainIds()) {
											if (conceptExclusionDomainIdSet.contains(domainId)) {
												exclusion = true;
												break;
											}
										}
										if (exclusion) {
											continue;
										}
									}

									mt.addConcept(nod);
								}
							}
						}
						// Only terms with at least one surviving concept are kept, and a homonym
						// among them marks the whole query.
						if (mt.hasConcept()) {
							qc.addMappedTerm(mt);
							if (mt.isHomonym()) {
								qc.setHasHomonym(true);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends mapping early; the QueryConcept is still returned with the tokens
			// and terms added so far.
			LOGGER.error("failed to map concepts for indexing; " + e, e);
		}

		if (LOGGER.isDebugEnabled()) {
			long span = (System.nanoTime() - start);
			// The %,d format groups digits, so 1234567 ns is logged as 1,234,567.
			LOGGER.debug(String.format("time=%,d ns; %s", span, qc.toString()));
		}
		
		return qc;
	}
	
	//maps the whole query as a single term, words tagged from the original query
	public QueryConcept mapHealthConceptsExactly(String query) {
		// Unlike mapHealthConcepts, this forms no subqueries and applies neither exclusion set.
		long start = System.nanoTime();
		QueryConcept qc = new QueryConcept(query);
		try {
			//tokenize query without any filter first:
			String[] tokens = analyzer.analyzeString(query, false);//include stopwords here
			
			qc.setTokens(tokens);
			// An empty token array returns a QueryConcept that has tokens set but no mapped term.
			if (tokens.length == 0)
				  return qc;

			SynonymConceptMap map = SynonymConceptMap.getInstance();
			
			// The term text is joined before sorting and the key after it. For "high blood
			// pressure" the term keeps that word order, while the key is built from blood, high,
			// pressure.
			query = ConceptAnalyzer.tokensToString(tokens);
			Arrays.sort(tokens);
			String sorted_query = ConceptAnalyzer.tokensToString(tokens);
			
			MappedTerm mt = new MappedTerm(query);
			mt.setTokenCount(tokens.length);//remember number of tokens from subquery
			mt.setNormalizedTerm(sorted_query);
			List<String> idList = map.getIndexingConceptsForNormalizedSynonym(sorted_query, lngId);
			if (idList != null && idList.size()>0) {
				for (String id: idList) {
					CTNode nod = taxon.getConceptNode(id, return_syns);
					if (nod!=null) {
						mt.addConcept(nod);
					}
				}
			}
			if (mt.hasConcept()) {
				qc.addMappedTerm(mt);
				if (mt.isHomonym()) {
					qc.setHasHomonym(true);
				}
			}
		} catch (Exception e) {
			LOGGER.error("failed to map concepts for indexing; " + e, e);
		}

		if (LOGGER.isDebugEnabled()) {
			long span = (System.nanoTime() - start);
			LOGGER.debug(String.format("time=%,d ns; %s", span, qc.toString()));
		}
		
		return qc;
	}
	
	public static void main(String[] args) 
	{
		try {
			// Loads the managers before any mapping call, since MappedTerm's term type checks read
			// TermTypeMap.
			KBManager.init();
			TermManager.init();
			TermTypeMap.init();
			
			IndexerQueryDecomposer decom = 
				new IndexerQueryDecomposer(new ConceptAnalyzer(), 
						ConceptTaxon.getInstance(), SynonymConceptMap.getInstance());

			// Runs the same three queries through both methods, so subquery mapping can be
			// compared with whole-query mapping.
			QueryConcept query = decom.mapHealthConcepts("BODY LENGTH");
			listConcepts( query);

			query = decom.mapHealthConcepts("anger management");
			listConcepts( query);

			query = decom.mapHealthConcepts("high blood pressure");
			listConcepts( query);

			System.out.println( "Using the exact match version...\n");

			query = decom.mapHealthConceptsExactly("BODY LENGTH");
			listConcepts( query);

			query = decom.mapHealthConceptsExactly("anger management");
			listConcepts( query);

			query = decom.mapHealthConceptsExactly("high blood pressure");
			listConcepts( query);
		}
		catch( Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void listConcepts( QueryConcept query)
	{
		// Prints the count, then the original text of every term returned by getAllConceptTerms.
		List<MappedTerm> conceptList = query.getAllConceptTerms();
		System.out.printf( "%d concepts found.\n", conceptList.size());
		for( MappedTerm mt : conceptList)
			System.out.printf( "\t%s\n", mt.getTerm());
	}
}
