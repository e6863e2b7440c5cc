/*
 * Sets up a query-to-concept mapper with the indexer analyzer and a decomposer tuned from the "qe"
 * configuration, then maps multi-sentence text phrase by phrase. mapSentencesToHealthTaxonomy
 * splits the text into sentences and phrases and prefilters each phrase. It maps each phrase to
 * health and special concepts, then computes the query-level results from the collected lists.
 */
package com.selrilin.query;

import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.SynonymConceptMap;
import com.selrilin.query.mapping.IndexerQueryDecomposer;
import com.selrilin.query.textmining.PhraseRecognizer;
import com.selrilin.query.textmining.SentenceSplitter;
import com.selrilin.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class IndexerQueryConceptMapper extends QueryConceptMapper {

	private static final Logger LOGGER = Logger.getLogger(IndexerQueryConceptMapper.class);

	public IndexerQueryConceptMapper() {
		this(null, null);
	}

	public IndexerQueryConceptMapper(Set<Integer> conceptExclusionDomainIdSet, Set<Integer> termExclusionTermTypeSet) {
		// Language id 1 is the default for the constructors that take no language.
		this(1, conceptExclusionDomainIdSet, termExclusionTermTypeSet);
	}

	public IndexerQueryConceptMapper(int lng_id) {
		this(lng_id, null, null);
	}

	public IndexerQueryConceptMapper(int lng_id, Set<Integer> conceptExclusionDomainIdSet,
			Set<Integer> termExclusionTermTypeSet) {
		// use the indexer analyzer
		analyzer = AnalyzerHelper.createIndexerConceptAnalyzer(lng_id);

		Config config = Config.getConfig("qe");
		decom = new IndexerQueryDecomposer(analyzer, ConceptTaxon.getInstance(), SynonymConceptMap.getInstance(),
				conceptExclusionDomainIdSet, termExclusionTermTypeSet);
		decom.setLngId(lng_id);
		// The decomposer's token limit follows the analyzer, matching the limit used below when
		// phrases are split.
		decom.setMaxTokenCount(analyzer.getMaxTokenCount());
		String depth = config.getValue("ci_max_depth");
		// A missing depth or hop setting keeps the decomposer's own value; a non-numeric one
		// throws NumberFormatException.
		if (depth != null) {
			decom.setMaxDepth(Integer.parseInt(depth));
		}
		String hop = config.getValue("ci_max_hop");
		if (hop != null) {
			decom.setMaxHop(Integer.parseInt(hop));
		}
		return_syns = config.getValueAsBoolean("ci_return_concept_synset", false);
		decom.setReturnSynonymSet(return_syns);
		// The health_query_threshold setting is required: parseDouble throws when it is absent or
		// not numeric.
		threshold = Double.parseDouble(config.getValue("health_query_threshold"));
	}

	/**
	 * map a sentence into health taxonomy
	 * 
	 * @param sentences
	 *            query
	 */
	public void mapSentencesToHealthTaxonomy(String sentences) {
		// Each call resets the query, the health-concept list and the special-concept list.
		query = sentences;
		// New lists on each call keep results of an earlier call out; a null query leaves them
		// empty and skips all mapping.
		qconcepts = new ArrayList<QueryConcept>();
		special_qconcepts = new ArrayList<QueryConcept>();

		if (query != null) {
			try {
				SentenceSplitter senSplitter = new SentenceSplitter();
				PhraseRecognizer phrRecognizer = new PhraseRecognizer(false);

				List<String> sens = senSplitter.splitParagraphToSentencesNormalized(query);
				for (int s = 0; s < sens.size(); s++) {
					String sen = sens.get(s);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("SEN: " + sen);
					}
					if (sen.length() == 0) {
						continue;
					}
					// split by punctuation and junctions
					List<String> queries = phrRecognizer.splitByPunctuationAndJunction(sen,
							analyzer.getMaxTokenCount());
					if (queries != null) {
						for (int j = 0; j < queries.size(); j++) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("PHR: " + queries.get(j));
							}
							String pref_que = analyzer.prefilter(queries.get(j));
							// skip empty phrase
							if (pref_que.length() == 0) {
								continue;
							}
							// Each kept phrase adds one entry to both lists, so qconcepts and
							// special_qconcepts stay aligned by phrase index.
							QueryConcept qconcept = decom.mapHealthConcepts(pref_que);
							qconcepts.add(qconcept);

							QueryConcept sqc = decom.mapSpecialConcepts(pref_que);
							special_qconcepts.add(sqc);
						}
					}
				}

				// These query-wide steps read the filled qconcepts list, so they run after the
				// phrase loop.
				pref_query = analyzer.prefilter(query);
				norm_query = analyzer.normalizeString(pref_query, false);
				max_qc = findMaxQueryConcept(qconcepts);
				checkMeaningfulTokenCount();
				checkConceptTokenCount();
				checkFullMatch();
				checkHealthQuery();
				lightMapper = createLightWeightMapper();
			} catch (Exception e) {
				// Errors are logged, not rethrown; fields set before the failure remain.
				LOGGER.error("error in mapping concept in sentences; " + e, e);
			}
		}
	}
}
