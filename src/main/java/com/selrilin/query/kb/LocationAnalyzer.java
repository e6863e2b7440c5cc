package com.selrilin.query.kb;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.util.Version;

/**
 * A simple location analyzer for linker mapping
 *
 */
public class LocationAnalyzer implements HlAnalyzer {
	
	/**
	 * maximum term count support
	 */
	private int max_token = 15;
	
	/**
	 * set maximum token for analysis, normally for out of database mappable concepts, like location
	 * @param max
	 */
	public void setMaxTokenCount(int max) {
		// Stored only. This class never applies the limit to tokenizing.
		max_token=max;
	}
	
	/**
	 * get maximum token for analysis
	 */
	public int getMaxTokenCount() {
		return max_token;
	}
	
	/**
	 * normalize a given string
	 * @param str string to analyze
	 * @return string built from the analyzed tokens
	 */
	public String normalizeString(String str) throws Exception {
		// A string with no tokens yields null here, passed on to tokensToString.
		final String[] toks = analyzeString(str);
		return ConceptAnalyzer.tokensToString(toks);
	}
	
	/**
	 * Tokenize with the standard tokenizer and lower-case the tokens;
	 * returns null if there are no tokens
	 * 
	 */
	public String[] analyzeString(String str) throws Exception {
		if (str != null) {
			final ArrayList<String> list = new ArrayList<String>();
			final TokenStream stream = tokenStream(new StringReader(str));
			final TermAttribute termAtt = (TermAttribute)stream.addAttribute(TermAttribute.class);
			
			// reset(), end() and close() follow the Lucene TokenStream contract and must come in
			// this order around the token loop.
			stream.reset();
			while(stream.incrementToken()) {
				list.add(termAtt.term());
			}
			stream.end();
			stream.close();
			
			if(list.size() > 0) {
				final String[] ret = new String[list.size()];
				return list.toArray(ret);
			}
		}
		return null;
	}

	/**
	 * default stream
	 */
	private TokenStream tokenStream(Reader reader) {
		// Fixed to the 2.9 version behaviour, so tokenization stays the same when the Lucene
		// library is upgraded. Tokens are lower-cased last.
		TokenStream result = new StandardTokenizer(Version.LUCENE_29, reader);
		result = new StandardFilter(result);
		result = new LowerCaseFilter(result);
		return result;
	}
	
}
