/*
 * Turns free text into normalized query strings: sentences come from SentenceSplitter, are
 * optionally cut at start markers, then split on commas, semicolons and periods. Each piece is
 * rebuilt by joining its tokens with single spaces. mapText hands every resulting string to
 * mapQuery with one shared map, and fragments found after a marker come ahead of the rest. A file
 * given to the constructor replaces the built-in stop-word list.
 */
package com.selrilin.query;

import com.selrilin.query.textmining.SentenceSplitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class Text2Concepts {
	/**
	 * Default stop words, used unless the constructor loads a file.
	 */
	private String[] stop_words = {
		"a",
		"an",
		"and",
		"are",
		"as",
		"at",
		"b",
		"be",
		"but",
		"by",
		"c",
		"d",
		"e",
		"f",
		"for",
		"g",
		"if",
		"in",
		"into",
		"is",
		"it",
		"my",
		"no",
		"of",
		"on",
		"or",
		"s",
		"such",
		"t",
		"that",
		"the",
		"their",
		"then",
		"there",
		"these",
		"they",
		"this",
		"to",
		"was",
		"will",
		"with"		
	};
	
	private String[] start_marks, stys;
	private HashSet sty_set;
	private StandardAnalyzer analyzer;
	private SentenceSplitter splitter;
	
		
	/**
	 * The semantic type set is built only when stys is non-null.
	 */
	public Text2Concepts(String stop_file){
    	if (stop_file != null){
    		stop_words = loadStopWords(stop_file);
    	}
    	if (stys != null){
    		createSemanticTypeMap();
    	}
    	splitter = new SentenceSplitter();
    	analyzer = new StandardAnalyzer();
    }
	
	private void createSemanticTypeMap(){
		sty_set = new HashSet();
		for (int i = 0; i < stys.length; i++){
			sty_set.add(stys[i]);
		}
	}
	
	/**
	 * Lines are trimmed and lowercased; blank lines and lines starting with "#" are skipped.
	 */
	private String[] loadStopWords(String f){
		String[] words = null;
		System.out.println("loading stop words from " + f);
		File file = new File(f);
		if (!file.exists()){
			return words;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
	        int n = 0;
	        String line;
	        List list = new ArrayList();
	        while ((line = reader.readLine()) != null){
	        	line = line.trim().toLowerCase();
	        	if (line.equals("") || line.startsWith("#")){
	        		continue;
	        	}
	        	list.add(line);
	        	n++;	        	
	        }
	        System.out.println("total stop words: " + n);
	        reader.close();
	        words = new String[list.size()];
	        list.toArray(words);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return words;
	}
	
	public void mapInTextFile(File in, File out){
		
	}

	public void mapInMultumFile(File in, File out){
		
	}
	

	public Map mapText(String text){
		Map map = new HashMap();
		
		//text normalization
		List queries = prepareQueriesFromText(text);
		int size = queries.size();
		for (int i = 0; i < size; i++){
			mapQuery((String) queries.get(i), map);
		}
		return map;
	}

	public void mapQuery(String query, Map map){
		
	}
	

	
	
	public List prepareQueriesFromText(String text){
		List top_queries = new ArrayList();
		List queries = new ArrayList();
		
		try {
			// Each later marker searches the already shortened sentence, so the text after the
			// last marker found becomes the top query.
			Iterator sens = splitter.split(text);
			String sen = null;
			String sel = null;
			while (sens.hasNext()){
				sen = (String) sens.next();
				
				
				if (start_marks != null){
					int smi = -1;
					//extracting query by using markers
					for (int j = 0; j < start_marks.length; j++){
						smi = sen.indexOf(start_marks[j]);
						if (smi > -1){
							sel = sen.substring(smi + start_marks[j].length());
							sen = sen.substring(0, smi); //text after the marker becomes a top query
						}
					}
				}
				
				
				queries.addAll(splitByPunctuationAndNormalize(sen));
				
				// sel and sen are reset each pass so a marker hit in one sentence does not carry
				// into the next.
				if (sel != null){
					top_queries.addAll(splitByPunctuationAndNormalize(sel));
				}
				sen = null;
				sel = null;
			}	
		} catch(Exception e){
			e.printStackTrace();
		}
		// Marker fragments come first in the returned list, ahead of ordinary sentence pieces.
		top_queries.addAll(queries);
		return top_queries;
	}
	
	/**
	 * Example: "fever, cough; rash." yields "fever", " cough" and " rash" before normalization;
	 * pieces that normalize to an empty string are dropped.
	 */
	public List splitByPunctuationAndNormalize(String string) throws Exception {
		List list = new ArrayList();
		if (string != null) {
			String[] tokens = string.split("[,;.]");
			if (tokens != null) {
				for (int i = 0; i < tokens.length; i++){
					String norm = normalizeString(tokens[i]);
					if (norm.length() > 0) {
						list.add(norm);
					}
				}
			}
		}
		return list;
	}
	
	
	public Map mapSentencesInText(String text){
		Map map = new HashMap();
		
		return map;
	}
	
	public void mapTokensInSentence(String text, Map map){
		
	}
	
	
	/**
	 * Example: tokens ["chest", "pain"] give "chest pain"; a null token array gives "", which
	 * callers treat as empty.
	 */
	public String normalizeString(String str) throws Exception {
		StringBuffer sb = new StringBuffer();
		String[] toks = tokenizeString(str);
		if (toks != null){
			for (int i = 0; i < toks.length; i++){
				if (i == toks.length - 1){
					sb.append(toks[i]);
				} else {
					sb.append(toks[i] + " ");
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns null for null input and when no tokens were collected into the list.
	 */
	public String[] tokenizeString(String str) throws Exception {
		if (str == null){
			return null;
		}
		ArrayList<String> list = new ArrayList();
		// analyzer is created in the constructor.
		analyzer.tokenStream(null, new StringReader(str));
        Pattern.compile("\\d+");
		Token token = null;
		if (list.size() < 1){
			return null;
		}
		String[] ret = new String[list.size()];
		list.toArray(ret);
		return ret;
	}
		
	
	public class ConceptMatches {
		
	}
	
	
	
	/**
	 * Builds the mapper with a stop-word file, then maps a sample text file to an output file,
	 * both at fixed paths.
	 */
	public static void main(String[] args){
		String stop = "/home/user/main/app/web/www_root/conmap/stopwords_fulltext.txt";
		Text2Concepts t2c = new Text2Concepts(stop);
		
		String in = "/home/user/main/app/web/www_root/conmap/sample_text.txt";
		String out = "/home/user/main/app/web/www_root/conmap/sample_text_mapping.txt";
		t2c.mapInTextFile(new File(in), new File(out));
	}
	
}
