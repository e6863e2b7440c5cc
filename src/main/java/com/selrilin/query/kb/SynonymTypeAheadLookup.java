/*
 * Suggests synonyms while a user types by matching query tokens against word prefixes. The first
 * getInstance() call runs init(), which numbers each synonym from SynonymConceptMap and maps every
 * whitespace-separated word to the numbers of the synonyms that contain it. indexHeadLetters()
 * then turns that map into a static prefix index. getMatchedSynonyms() looks up a single token
 * directly, sends several tokens through findOverlapSet(), and turns the numbers back into text
 * through syms.
 */
package com.selrilin.query.kb;

import com.selrilin.util.Config;
import com.selrilin.util.Trie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class is used for searching for a list of synonyms from synonym map 
 * by word overlap on indexed word heads.
 */
public class SynonymTypeAheadLookup {

	private static final Logger LOGGER = Logger.getLogger(SynonymTypeAheadLookup.class);

	/**
	 * Holds each synonym's text at its position; headindex values store these positions as decimal
	 * strings.
	 */
	private static String[] syms;
	private static HashMap headindex = new HashMap();
	private static int MIN = 3;//at least MIN letters for head based lookup 
	/**
	 * Longest prefix indexed, so a single-token query longer than ten letters finds nothing.
	 */
	private static int MAX = 10;
	private static int SIZE = 30;
	private static SynonymTypeAheadLookup _instance;

	private SynonymTypeAheadLookup() {
		Config.getConfig("qe");
		init();
	} 

	public static SynonymTypeAheadLookup getInstance() {
		if(_instance == null)
			_instance = new SynonymTypeAheadLookup();
		return _instance;
	}

	/**
	 * Builds the word to synonym-index map from all synonyms and indexes the word heads.
	 */
	private static void init(){

		try{

			List<String> synlist = SynonymConceptMap.getInstance().getSynonyms();
			LOGGER.info("initializing synonym lookup...  count=" + synlist.size() + "  min=" + MIN + " max=" + MAX);
			syms = new String[synlist.size()];
			HashMap<String, Set<String>> word_map = new HashMap<String, Set<String>>();
			int i = 0;
			for (String sym : synlist) {
				syms[i] = sym;
				// Words are split on whitespace with their case kept, so lookups are
				// case-sensitive. A word repeated within one synonym adds that position only once,
				// because the values are sets.
				String[] words = sym.split("\\s+");
				for(int j = 0; j < words.length; j++){
					if(word_map.containsKey(words[j]))
						word_map.get(words[j]).add(String.valueOf(i));
					else{
						Set<String> s = new HashSet<String>();
						s.add(String.valueOf(i));
						word_map.put(words[j], s);
					}
				}
				i++;
			}
			indexHeadLetters(word_map);
		}catch(Exception e){
			LOGGER.error("init(): " + e,e);
		}
	}
	
	private static void indexHeadLetters(HashMap words){
		
		Iterator ite = words.keySet().iterator();
		int head_max = MAX;
		while(ite.hasNext()){
			String word = (String)ite.next();
			// Words shorter than MIN letters are not indexed. Example: "cough" with MIN 3 and MAX
			// 10 yields the heads "cou", "coug" and "cough", and each head gains cough's synonym
			// positions.
			if(word.length() < MIN) continue;
			head_max = Math.min(word.length(), MAX);
			Set sai_set = (Set) words.get(word);

			for(int i = MIN; i <= head_max; i++){
				String head = word.substring(0, i);
				if(headindex.containsKey(head))
					((Set)headindex.get(head)).addAll(sai_set);
				else{
					Set s = new HashSet();
					s.addAll(sai_set);
					headindex.put(head, s);
				}
			}
		}
	}

	public List getMatchedSynonyms(String que){
		List l = new ArrayList();
		try{
		if(que != null){
			Set sai_set = null;
			// An empty or blank query splits into one empty token, which has no index entry, so an
			// empty list comes back.
			String [] toks = que.trim().split("\\s+");
			if(toks.length == 1)
				sai_set = (Set) headindex.get(toks[0]);
			else if(toks.length > 1)
				sai_set = findOverlapSet(toks);
			if(sai_set != null){
				Iterator ite = sai_set.iterator();
				int i = 1;
				while(ite.hasNext()){
					String inx = (String) ite.next();
					l.add(new String(syms[Integer.parseInt(inx)]));		
					// Counts the added entries and returns at once after the thirtieth (SIZE).
					// Which thirty are kept depends on HashSet order.
					if(i++ == SIZE)
						return l;		
				}
			}
		}
		}catch(Exception e){
			LOGGER.error("getMatchedSynonyms(): " + e,e);
		}
		return l;
	}
	
	/**
	 * Keeps the synonyms hit by every token. Each token's prefix set adds one to a counter per
	 * position, and only counts equal to the token count survive. Example: for "col cou", "cold
	 * cough" is counted by both heads and reaches 2, while "cold" reaches only 1. A token with no
	 * entry adds nothing, so no synonym can reach the total and the result is empty.
	 */
	private Set findOverlapSet(String [] toks){
		Set overlap = new HashSet();
		HashMap counts = new HashMap();
		for(int i = 0; i < toks.length; i++){
			Set set = (Set) headindex.get(toks[i]);
			if(set != null){
				Iterator ite = set.iterator();
				while(ite.hasNext()){
					String inx = (String) ite.next();
					if(counts.containsKey(inx))
						((Counter)counts.get(inx)).add(1);
					else
						counts.put(inx, new Counter(1));
				}
			}
		}
		Iterator ite = counts.keySet().iterator();
		while(ite.hasNext()){
			String inx = (String)ite.next();
			if(((Counter)counts.get(inx)).count() == toks.length)
				overlap.add(inx);
		}
		return overlap;
	}
	
	/**
	 * Mutable count, so findOverlapSet can increase a map value in place.
	 */
	public class Counter {
		private int c = 0;
		public Counter(int i) { c = i; }
		public void add(int i) { c += i; }
		public int count() { return c; }
	}
	
	public static void main(String [] args) {
		try {
			KBManager.init();
			HashMap map = createTestMap();

			testPerformance(map, "cold", 1000);
			testPerformance(map, "cold cancer", 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static HashMap createTestMap(){
		HashMap map = new HashMap();
		map.put("cold", "");
		map.put("cold cough", "");
		map.put("bad cough", "");
		map.put("fever", "");
		return map;
	}
	
	private static void testPerformance(HashMap map, String que, int num){
		
		SynonymTypeAheadLookup sl = SynonymTypeAheadLookup.getInstance();
		List l = null;
		long start = System.currentTimeMillis();
		for(int i = 0; i < num; i++){
			l = sl.getMatchedSynonyms(que);
		}
		long end = System.currentTimeMillis();
		// Average milliseconds per lookup by integer division, so 1000 lookups taking 500 ms print
		// 0.
		long time = (end-start)/num;
		System.out.println("term=" + que + ", match count=" + l.size() + ", lookup time(ms)=" + time);

		for(int i = 0; i < l.size(); i++){
			System.out.println((String)l.get(i));
		}
	}
	
	private static void testTrieMethod(HashMap sym_map, String que, int num){
		System.out.println("test trie method");
		Trie tree = new Trie();	
		Iterator ite = sym_map.keySet().iterator();
		int n = 0;
		while(ite.hasNext()){
			String sym = (String)ite.next();
			tree.insert(sym, n++);//use synonym as key, and inx for the value.
		}					
		Vector<String> l = null;
		long start = System.currentTimeMillis();
		for(int i = 0; i < num; i++){
			l = tree.getWordsStartingWith(que);					
		}
		long end = System.currentTimeMillis();
		long time = (end-start)/num;
		System.out.println("term=" + que + ", match count=" + l.size() + ", lookup time(ms)=" + time);
		for(int i = 0; i < l.size(); i++){
			System.out.println(l.get(i));
		}
	}

}
