package com.selrilin.query.mapping;

import com.selrilin.query.QueryConcept;
import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.Concept;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.IConceptTaxon;
import com.selrilin.query.kb.ISynonymConceptMap;
import com.selrilin.query.kb.KBManager;
import com.selrilin.query.kb.LocationAnalyzer;
import com.selrilin.query.kb.LocationTaxon;
import com.selrilin.query.kb.SynonymConceptMap;
import com.selrilin.query.kb.TermManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A query may be broken into fragments, which contain individual lexemes of
 * the entire query. These fragments are called sub-queries. Composing sub-queries
 * addresses phrase boundary recognition without parsing the query.
 * 
 * <p>Sub-queries are processed from the longest to the shortest, and each
 * sub-query is mapped against the synonym table to find its concepts.
 */

public class QueryDecomposer {

	private static final Logger LOGGER 
		= Logger.getLogger(QueryDecomposer.class);
	
	/**
	 * Splits on runs of whitespace, so repeated spaces in a sub-query never yield empty tokens.
	 */
	public static Pattern space_pattern = Pattern.compile("\\s+");
	
	/** Instance of Term Analyzer to be used for health concept extraction */
	protected ConceptAnalyzer analyzer;
	protected int lngId = 1;
	protected boolean disamb = false;
	protected Set<String> xterms = new HashSet<String>();
	protected boolean decom = true;

	/**
	 * Queries longer than this are cut to their first max_token tokens before sub-queries are
	 * built.
	 */
	private int max_token = 15;
	/**
	 * A sub-query may skip tokens: each next token is taken from at most this many positions after
	 * the last one, so 1 means only adjacent tokens.
	 */
	protected int max_hop = 3;
	/**
	 * Recursion stops adding tokens once depth exceeds this, so a sub-query holds at most
	 * max_depth + 2 tokens; with 5 that is 7 tokens.
	 */
	protected int max_depth = 5;
	/**
	 * This is static, so setting it on any instance changes what every decomposer passes to
	 * getConceptNode.
	 */
	protected static boolean return_syns = false;
	protected boolean return_original = false;
	
	protected IConceptTaxon taxon;
	protected ISynonymConceptMap synmap;

	protected Set<Integer> conceptExclusionDomainIdSet = null;
	protected Set<Integer> termExclusionTermTypeSet = null;
		
	public QueryDecomposer() {	
	}
	
	public QueryDecomposer(ConceptAnalyzer ca, IConceptTaxon txn, ISynonymConceptMap map) {
		this(ca, txn, map, null, null);
	}
	
	public QueryDecomposer(ConceptAnalyzer ca, IConceptTaxon txn, ISynonymConceptMap map,
			Set<Integer> ce, Set<Integer> te) {
		this.analyzer = ca;
		taxon = txn;
		synmap = map;
		conceptExclusionDomainIdSet = ce;
		termExclusionTermTypeSet = te;
	}
	
	public void setAnalyzer(ConceptAnalyzer ca) {
		this.analyzer = ca;
	}
	
	public void setLngId(int id) {
		lngId = id;
	}
	
	public void setExclusionTerms(Set<String> set) {
		xterms = set;
	}
	
	public void setDisambiguation(boolean b) {
		disamb = b;
	}
	
	public void enableDecomposition(boolean b) {
		decom = b;
	}
	
	public void setMaxTokenCount(int max) {
		max_token = max;
	}
	
	public void setMaxHop(int max) {
		max_hop = max;
	}
	
	public void setMaxDepth(int max) {
		max_depth = max;
	}
	
	public void setReturnSynonymSet(boolean b) {
		return_syns = b;
	}
	
	public void setReturnOriginalMode(boolean m) {
		return_original = m;
	}
	
	/**
	 * Identifies a query and obtains its concept profile.
	 * 
	 * @param query A normalized query.
	 * @return QueryConcept object
	 */
	public QueryConcept mapHealthConcepts(final String query) {
		
		final long start = System.currentTimeMillis();
	    final QueryConcept qc = new QueryConcept(query);
	    
		try {
			// Tokens stay in query order here; only each sub-query is alpha-sorted later for the
			// synonym lookup.
			final String[] tokens = analyzer.analyzeString(query, /*alphasort=*/false);
			qc.setTokens(tokens);
				
			final List<String>[] subqueries = this.composeSubqueriesBySize(tokens);			
			if (subqueries != null) {
				// Find the token positions of qualifiers
				final Map<Integer,String> qual_map = this.findQualifiers(tokens);
				
				MappedTerm mt;
				
				// longer queries gets considered first
				for (int i = subqueries.length - 1; i >= 0; i--) {
					final List<String> terms = subqueries[i];

					for (final String sub : terms) {
						final String sub_sort = analyzer.alphaSort(sub);
						mt = new MappedTerm(sub);
						mt.setTokenCount(i + 1);
						mt.setNormalizedTerm(sub_sort);
						
						final List<String> idList = synmap.getConceptsForNormalizedSynonym(sub_sort, lngId);
						if (idList != null && idList.size() > 0) {
							for (final String id : idList) {
								final CTNode node = taxon.getConceptNode(id,return_syns);
								if (node != null) {
									mt.addConcept(node);
									// locate the first token of the term to 
									// find if a qualifier directly precedes it
									String[] toks = space_pattern.split(sub);
									int index = locateFirstIndex(toks[0], tokens);
									// A qualifier counts only when it sits at the token just
									// before the term; index 0 looks up -1, which is never a key.
									if (index > -1 && qual_map.containsKey(index - 1)) {
										String qualifier = qual_map.get(index - 1);
										mt.setQualifier(qualifier);
									}
								}
							}
						} // end of ids != null
						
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
			LOGGER.error("failed to map concepts; " + e, e);
		}
		
		if (LOGGER.isDebugEnabled()) {
			long span = System.currentTimeMillis() - start;
			LOGGER.debug("time=" + span + "ms; " + qc.toString());
		}
		
		return qc;
	}
	

	/**
	 * Identifies a query and obtains its special concept profile.
	 * 
	 * @param query A normalized query.
	 * @return QueryConcept object
	 */
	public QueryConcept mapSpecialConcepts(final String query) {
		QueryConcept qc = new QueryConcept(query);
		
		// Location mapping uses its own tokenizer and no alpha-sort, so the raw sub-query is the
		// lookup key.
		LocationAnalyzer locAnalyzer = new LocationAnalyzer();
		
		try {
			// Tokenize the query
			final String[] tokens = locAnalyzer.analyzeString(query);
			qc.setTokens(tokens);
			
			final List<String>[] subqueries = this.composeSubqueriesBySize(tokens);
			// Null only when the tokenizer returned null; the empty QueryConcept is returned then.
			if (subqueries == null) {
				return qc;
			}

			// Location concept map
			final LocationTaxon loctaxon = LocationTaxon.getInstance();
						
			MappedTerm mt;
			
			// longer queries gets considered first
			for (int i = subqueries.length - 1; i >= 0; i--) {
				final List<String> terms = subqueries[i];
				
				for (final String sub : terms) {
					mt = new MappedTerm(sub);
					mt.setTokenCount(i + 1);
					mt.setNormalizedTerm(sub);
					
					final Concept scon = loctaxon.getConceptForNormalizedTerm(sub);
					if (scon != null) {
						mt.addSpecialConcept(scon);
					}
				
					if (mt.hasSpecialConept()) {
						qc.addMappedTerm(mt);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("failed to map concepts; " + e, e);
		}
		
		return qc;
	}
	
	/**
	 * Identifies qualifiers in a query.
	 */
	private Map<Integer,String> findQualifiers(final String[] tokens) {
		
		final Map<Integer,String> map = new HashMap<Integer,String>();
			
		// With no TermManager the map stays empty and no term gets a qualifier.
		final TermManager mgr = TermManager.get();
		if (mgr != null) {
			for (int i = 0; i < tokens.length; i++) {
				if (mgr.hasNormQualifier(tokens[i])) {
					// Keys are token positions in the query, the same positions locateFirstIndex
					// returns.
					map.put(i, tokens[i]);
				}
			}
		}
	
		return map;
	}
	
	/**
	 * Locate the first occurrence of a token in a token array and find its index.
	 * 
	 * @param tok
	 * @param tokens
	 * @return the index of a token; -1 if no match
	 */
	private int locateFirstIndex(final String tok, final String[] tokens) {
		for (int i = 0; i < tokens.length; i++) {
			if (tok.equals(tokens[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns an array of lists of tokenized strings based on the input string.
	 * Forward mode, with depth sorting.
	 * 
	 * @param query a normalized query 
	 * @return An array of lists containing strings
	 * @throws Exception
	 */
	public List<String>[] getSubqueriesBySize(final String query) throws Exception {
		if (query == null) {
			return null;
		}
		// Splits on whitespace only, with no analyzer normalization, unlike
		// getNormalizedSubqueriesBySize.
		String[] tokens = ConceptAnalyzer.space_pattern.split(query);
		return this.composeSubqueriesBySize(tokens);
	}
	

	public List<String>[] getNormalizedSubqueriesBySize(final String query) throws Exception {
		if (query == null) {
			return null;
		}
		String[] tokens = analyzer.analyzeString(query, /*alphasort=*/false);
		return this.composeSubqueriesBySize(tokens);
	}
	
	/**
	 * Composes sub-queries grouped by their token count, after limiting the
	 * number of query tokens to the maximum.
	 * 
	 * @param tokens
	 * @return an array of lists of sub-queries, indexed by token count - 1
	 */
	public List<String>[] composeSubqueriesBySize(String[] tokens) throws Exception {
		if (tokens == null) {
			return null;
		}
		
		// limit the number of tokens to max_token
		if (tokens.length > max_token) {	
			String[] l = new String[max_token];
			for (int i = 0; i < max_token; i++) {
				l[i] = tokens[i];
			}
			tokens = l;
		}
			
		// array size depends on the length of a sentence, count = the number of tokens
		int size = tokens.length;
		// One list per token count; unused deep lists stay empty when max_depth limits the walk.
		List<String>[] sets = new List[size];
		
		for (int i = 0; i < size; i++) {
			sets[i] = new ArrayList<String>();
		}
		
		for (int i = 0; i < size; i++) {
			// Each token starts a tree, so every sub-query keeps the query order of its tokens.
			walkQueryTreeForwardSortByDepth(tokens[i], 0, i, tokens, sets);
		}
				
		return sets;
	}

	private String[] limitTokens(String[] tokens) {
		if (tokens != null && tokens.length > max_token) {
			String[] l = new String[max_token];
			for (int i = 0; i < max_token; i++) {
				l[i] = tokens[i];
			}
			return l;
		}
		return tokens;
	}
	
	public List<String>[] getNormalizedSubqueriesByPosition(String query) throws Exception {
		String[] tokens = analyzer.analyzeString(query, /*alphasort=*/false);
		return this.composeSubqueriesByPosition(tokens);
	}
	
	/**
	 * Forward mode, without depth sorting.
	 * 
	 * @param tokens
	 * @return an array of lists of sub-queries, indexed by the position of their first token
	 */
	public List<String>[] composeSubqueriesByPosition(String[] tokens) throws Exception {
		if (tokens == null) {
			return null;
		}
		
		// array size depends on the length of a sentence, count = the number of tokens
		tokens = limitTokens(tokens);
		int size = tokens.length;
		// As in the by-size variant, the token count is limited to max_token, but the walk has no hop
		// or depth bound, so every ordered subset is produced, 2^n - 1 in all; n = 4 gives 15.
		List<String>[] lists = new List[size];
		
		for (int i = 0; i < size; i++) {
			List<String> list = new ArrayList<String>();
			walkQueryTreeForward(tokens[i], 0, i, tokens, list);
			System.out.println(list);
			lists[i] = list;
		}
				
		return lists;
	}
	
	/**
	 * Walk through chunks in forward mode and sort by chunk depth.
	 *  
	 * @param node current token or a set of tokens, with following tokens
	 * taken at most max_hop positions ahead
	 * @param depth the number of tokens in the node minus one; used as the
	 * index into the array of lists
	 * @param pos the position of the last token of the node in the query
	 * @param toks a String array of all the tokens of a query
	 * @param sets An array of lists holding subqueries, indexed by their depth.
	 */
	private void walkQueryTreeForwardSortByDepth(String node, 
												 int depth, 
												 int pos, 
												 String[] toks,
												 final List<String> sets[]) {
		// Added before the stop check, so a node is recorded even at the last token or past
		// max_depth.
		sets[depth].add(node);
		if (pos >= toks.length - 1 
		  ||  depth > max_depth) {
			return;
		}
	 		
		int start = pos + 1;
		// With pos = 2 and max_hop = 3 the next token comes from positions 3, 4 or 5, clipped to
		// the token count.
		int end = start + max_hop;

		if (end > toks.length) {
			end = toks.length;
		}

		for (int i = start; i < end; i++) {
			final String child = node + " " + toks[i];
			this.walkQueryTreeForwardSortByDepth(child, depth + 1, i, toks, sets);
		}	
	}

	/**
	 * Walk through chunks in forward mode without depth sorting.
	 *  
	 * @param node The current token or a set of tokens.
	 * @param depth the number of tokens in the node minus one
	 * @param pos the position of the last token of the node in the query
	 * @param toks A String array of all the tokens of a query
	 * @param set A working list to hold subqueries, returned as the final result.
	 */
	private void walkQueryTreeForward(String node, int depth, int pos, String[] toks, List<String> set) {
		// No bound on hop or depth; each start token yields every ordered subset that begins with
		// it.
		set.add(node);
		
		if(pos >= toks.length - 1) {
			return ;
		} else {
	 		for (int i=pos +1; i<toks.length; i++) {
				String child = node + " " + toks[i];
				walkQueryTreeForward(child, depth + 1, i, toks, set);
			}	
		}
	}
	
	/**
	 * Prints subqueries for debugging.
	 * @param subs An array of lists, each of which consists of subqueries in
	 * one depth. A depth represents a number of tokens, eg., 1, 2, ... (n). Thus
	 * a query with n tokens may contain n lists.
	 */
	public static void printSubqueries(List<String>[] subs) {
		for (int i = 0; i < subs.length; i++) {
			for(String s:subs[i]) {
				System.out.println(s);			
			}
		}
	}
	
	public static void main(String[] args) {	
		try {
			KBManager.init();
			testSubqueries();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void testSubqueries() throws Exception {
		QueryDecomposer decom = new QueryDecomposer(new ConceptAnalyzer(),
				 ConceptTaxon.getInstance(),
				 SynonymConceptMap.getInstance());
			
		List[] subs = decom.getNormalizedSubqueriesByPosition("x y z 1");
		printSubqueries(subs);
		
		decom.setMaxDepth(3);
		decom.setMaxHop(1);
		subs = decom.getNormalizedSubqueriesBySize("a b c d e f g h i j k l m n o p q r s t u v w x y z 1 2 3 4 5 6 7 8 9");
		printSubqueries(subs);
		
		decom.setMaxDepth(5);
		decom.setMaxHop(2);
		subs = decom.getNormalizedSubqueriesBySize("a b c d e f g h i j k l m n o p q r s t u v w x y z 1 2 3 4 5 6 7 8 9 a b c d e f g h i j k l m n o p q r s t u v w x y z");
		printSubqueries(subs);
	}
	
}
