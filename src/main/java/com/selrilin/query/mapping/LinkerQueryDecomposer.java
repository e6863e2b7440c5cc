/*
 * Maps text to health concepts for the linker through one of two paths, chosen by the inherited
 * return_original flag, which the constructor sets to true. The original path splits the raw
 * query, normalizes each piece and keeps the original wording on each MappedTerm. The normalized
 * path works on analyzer tokens and stores the subquery itself as both term and key. Both paths
 * use the inherited decom, disamb and xterms settings, walk subqueries from largest to smallest,
 * and look up ids in the synonym map given to the constructor.
 */
package com.selrilin.query.mapping;

import com.selrilin.query.QueryConcept;
import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.IConceptTaxon;
import com.selrilin.query.kb.ISynonymConceptMap;
import com.selrilin.query.rule.ambi.AmbiRuleFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LinkerQueryDecomposer extends QueryDecomposer {

	/** log4j logger */
	private static final Logger LOGGER = Logger.getLogger(LinkerQueryDecomposer.class);

	public LinkerQueryDecomposer(ConceptAnalyzer ca, IConceptTaxon txn, ISynonymConceptMap map) {
		super(ca, txn, map);		
		return_original = true;
	}

	@Override
	public QueryConcept mapHealthConcepts(String query) {
		if (return_original) {
			return mapHealthConceptsReturnOriginal(query);
		} else {
			return mapHealthConceptsReturnNorm(query);
		}
	}
	
	/**
	 * Map health concepts for linking.
	 */
	private QueryConcept mapHealthConceptsReturnNorm(String query) {
		QueryConcept qc = new QueryConcept(query);
		long start = System.currentTimeMillis();
		try {
			String[] tokens = analyzer.analyzeString(query, false);//you need to allow stop words because we could have a query like "of mice and men"
			qc.setTokens(tokens);
	
			List<String>[] subqueries;
			// With decom off, the raw query is the only subquery and sits at index 0, so it is
			// recorded with a token count of 1 however many words it has.
			if (decom) {
				subqueries = composeSubqueriesBySize(tokens);
			} else {
				subqueries = new List[1];
				List<String> que1size = new ArrayList<String>(1);
				que1size.add(query);
				subqueries[0] = que1size; 
			}
			if (subqueries != null && subqueries.length>0) {
				AmbiRuleFactory ruleFac = AmbiRuleFactory.get();
				int size = subqueries.length;
				int count = 0;
				for (int i=size-1; i>=0; i--) {//break up - large or phrase up first

					List<String> ite = subqueries[i];

					for (String sub : ite) {

						//exclude term if possible:
						if (disamb) {
							if ( xterms.contains(sub) || ruleFac.shouldExludeTermForLinker(sub)) {
								continue;
							}
						}
						count++;
						List<String> idList = synmap.getConceptsForNormalizedSynonym(sub, lngId);
						// Unlike the original path, the term is added as soon as the synonym map
						// returns ids, whatever the taxon lookups yield, and homonyms are not
						// flagged.
						if (idList != null && idList.size()>0) {
							MappedTerm mt = new MappedTerm(sub);
							mt.setTokenCount(i+1);//remember number of tokens from subquery
							mt.setNormalizedTerm(sub);
							for (String id: idList) {
								CTNode nod = taxon.getConceptNode(id, return_syns);
								if (nod!=null) {
									mt.addConcept(nod);
								}
							}
							qc.addMappedTerm(mt);//add only when resolvable
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("failed to map concepts for linker: " + query + "; " + e, e);
		}

		if (LOGGER.isTraceEnabled()) {
			long span = System.currentTimeMillis() - start;
			LOGGER.trace("time=" + span + "ms; query=" + query);
		}

		return qc;
	}

	/**
	 * Map health concepts for linking.
	 */
	private QueryConcept mapHealthConceptsReturnOriginal(String query) {
		// Stays null, and null is returned, when no subqueries come back or when an exception
		// occurs before the QueryConcept is built.
		QueryConcept qc = null;
		long start = System.currentTimeMillis();
		try {
			List<String>[] subqueries;
			if (decom) {
				// Subqueries come from the raw query string rather than analyzer tokens, so each
				// piece can keep its original wording until it is cleaned below.
				subqueries = getSubqueriesBySize(query);
			} else {
				subqueries = new List[1];
				List<String> que1size = new ArrayList<String>(1);
				que1size.add(query);
				subqueries[0] = que1size; 
			}
			if (subqueries != null && subqueries.length>0) {
				AmbiRuleFactory ruleFac = AmbiRuleFactory.get();
				qc = new QueryConcept(query);
				int size = subqueries.length;
				int count = 0;
				for (int i=size-1; i>=0; i--) {//break up - large or phrase up first
					List<String> ite = subqueries[i];
					for (String sub : ite) {
						// Trailing stop words are trimmed before normalizing, and a piece that
						// normalizes to nothing is skipped. Exclusion is then checked on the
						// normalized form.
						sub = analyzer.removeEndStopWords(sub);
						String norm_sub = analyzer.normalizeString(analyzer.prefilter(sub), true);
						if (norm_sub.length()==0) {
							continue;
						} else if (disamb && (xterms.contains(norm_sub) || ruleFac.shouldExludeNormalizedTermForLinker(norm_sub))) {
							//disambiguation: term is in xterms or should be excluded for linker
							continue;
						}

						count++;
						// The stored term is the trimmed original text, while the normalized form
						// serves as the lookup key.
						MappedTerm mt = new MappedTerm(ConceptAnalyzer.removeEndNonWordChars(sub));//original
						mt.setTokenCount(i+1);//remember number of tokens
						mt.setNormalizedTerm(norm_sub);
						List<String> idList = synmap.getConceptsForNormalizedSynonym(norm_sub, lngId);
						if (idList != null && idList.size()>0) {
							for (String id: idList) {
								CTNode node = taxon.getConceptNode(id, return_syns);
								// Nodes flagged as excluded from the index are left out of the
								// term.
								if (node!=null && !node.isExcludedFromIndex()) {
									mt.addConcept(node);
								}
							}
						}
						if (mt.hasConcept()) {
							qc.addMappedTerm(mt);//add only when resolvable
							if (mt.isHomonym()) {
								qc.setHasHomonym(true);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("failed to map concepts for linker: " + query + "; " + e, e);
		}
		
		if (LOGGER.isDebugEnabled()) {
			long span = System.currentTimeMillis() - start;
			LOGGER.debug("time=" + span + "ms; query=" + query);
		}
		
		return qc;
	}

}
