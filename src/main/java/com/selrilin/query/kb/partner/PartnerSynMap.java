/*
 * Builds a per-partner synonym table that maps normalized strings to concept ids. Each string is
 * normalized twice, once by a query analyzer for the search engine and once by an indexer
 * analyzer. If both forms agree, the id goes into the shared map under that form. If they differ,
 * the id is kept apart under each form in map_se and map_inx, unless the shared map already holds
 * that id for the form. Both interface lookup methods return null for every input.
 */
package com.selrilin.query.kb.partner;

import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.ISynonymConceptMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/** 
 * synonym map used by partner taxonomy
 */
public class PartnerSynMap implements ISynonymConceptMap 
{
	private static final Logger LOGGER = Logger.getLogger(PartnerSynMap.class);
	/**
	 * Holds ids for strings whose search-engine and indexing normal forms are the same; addSynId
	 * also reads it to avoid copying those ids into the two split maps.
	 */
	private Map<String, Set<String>> map = new HashMap<String, Set<String>>();	
	
	private Map<String, Set<String>> map_se = new HashMap<String, Set<String>>();	// map for search engine
	private Map<String, Set<String>> map_inx = new HashMap<String, Set<String>>();	//map for indexing
	
	/**
	 * Created at field initialization, before the constructor body runs, which is why the
	 * constructor can log its parameters straight away.
	 */
	private ConceptAnalyzer analyzer = AnalyzerHelper.createQueryConceptAnalyzer(1);
	private ConceptAnalyzer indexAnalyzer;
	
	public PartnerSynMap()
	{
		LOGGER.info("Query analyzer for search engine: "+analyzer.getParams());
		
		indexAnalyzer = AnalyzerHelper.createIndexerConceptAnalyzer(1);
		LOGGER.info("Query analyzer for indexing: "+indexAnalyzer.getParams());
	}

	/**
	 * return concept id given a specially normalized synonym
	 */
	@Override
	public List<String> getConceptsForNormalizedSynonym(String syn) {
		// Delegates with language id 1, so it returns null like the two-argument form.
		return getConceptsForNormalizedSynonym(syn, 1);
	}
	
	/**
	 * this method is not supported by partner, should not be used
	 */
	@Override
	public List<String> getConceptsForNormalizedSynonym(String syn,
			int lng_id) {
		// Returns null for every synonym and language id.
		return null;
	}
	
	/**
	 * Strings whose query normal form is empty are dropped before the index form is computed, so
	 * such a string lands in no map even when its index form is non-empty.
	 */
	public void addSynId(String str, String id) throws Exception
	{
		String norm_str = analyzer.normalizeString(analyzer.prefilter(str));
		if (norm_str.length()==0) return;
		
		String norm_inx = indexAnalyzer.normalizeString(indexAnalyzer.prefilter(str));
		
		// The check against the shared map reads its state at call time. An id put in the shared
		// map later does not remove a copy already stored in map_se or map_inx.
		if (!norm_str.equals(norm_inx))
		{
			// search engine
			if (!map.containsKey(norm_str) || 
					!map.get(norm_str).contains(id))
			{	
				if (map_se.containsKey(norm_str))
				{
					map_se.get(norm_str).add(id);				
				}
				else
				{
					Set<String> set_se = new HashSet<String>();
					set_se.add(id);
					map_se.put(norm_str, set_se);
				}
			}	
			
			// indexing
			if (!map.containsKey(norm_inx) ||
					!map.get(norm_inx).contains(id))
			{
				if (map_inx.containsKey(norm_inx))
				{
					map_inx.get(norm_inx).add(id);
				}
				else
				{
					Set<String> set_inx = new HashSet<String>();
					set_inx.add(id);
					map_inx.put(norm_inx, set_inx);
				}
			}
			
		}
		else
		{
			// Ids are held in a set, so adding the same string and id pair twice leaves the map
			// unchanged.
			if (map.containsKey(norm_str))
			{
				Set<String> id_set = map.get(norm_str);
				if (!id_set.contains(id))
				{
					id_set.add(id);
				}
			}
			else
			{
				Set<String> id_set = new HashSet<String>();
				id_set.add(id);
				map.put(norm_str, id_set);
			}
		}
	}

}
