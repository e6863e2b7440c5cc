/*
 * Lucene analyzer for French concept text. It tokenizes with XeldaTokenizer when the Zelda service
 * is reachable and with StandardTokenizer otherwise, then splits hyphens, removes stop words,
 * folds accents to ASCII and lowercases. Requests to enable stemming are refused.
 */
package com.selrilin.query.kb.fr;

import com.selrilin.lucene.HLSearchConstants;
import com.selrilin.lucene.HyphenSplitTokenFilter;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.zelda.client.ZeldaClient;
import com.selrilin.zelda.lucene.XeldaTokenizer;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Concept Analyzer for french language processing
 */
public class FrenchConceptAnalyzer extends ConceptAnalyzer {
	private static final Logger LOGGER = Logger.getLogger(FrenchConceptAnalyzer.class);

	// true once Zelda is unavailable: fall back to StandardTokenizer
	private static boolean zeldaFatal = false ;
	
	public FrenchConceptAnalyzer() {
		super();
		this.checkZelda();
	}

	public FrenchConceptAnalyzer(Set<String> stopWords) {
		super(stopWords);
		this.checkZelda();
	}

	
	private void checkZelda () {
		// The flag is static, so each new analyzer re-checks availability for every instance and
		// can clear a failure recorded earlier.
		zeldaFatal = ! ZeldaClient.isZeldaAvailable() ;
	}
	
	
	@Override
	public void enableStem(boolean b ) {
		if ( b ) {
			throw new IllegalArgumentException ( "FrenchConceptAnalyzer should not stem." ) ;
		}
		this.stem = false ; 
	}
	
	
	
	/** 
	 * XeldaTokenizer (or StandardTokenizer), StandardFilter, HyphenSplit, StopFilter, ASCIIFold, LCF
	 */
	@Override
	public TokenStream tokenStream(String fieldName, Reader reader ) {
		TokenStream o = null ;
		
		if ( ! zeldaFatal ) {
			try {
				o = new XeldaTokenizer(reader);
			} catch ( IllegalStateException e ) {
				zeldaFatal = true ;
				LOGGER.fatal(e.toString());
				LOGGER.warn("Using StandardTokenizer forever instead of XeldaTokenizer for French");
				o = null ;
			} catch ( Exception e ) {
				LOGGER.error(e.toString());
				LOGGER.info("Using StandardTokenizer instead of XeldaTokenizer for French");
				o = null ;
			}
		}
		
		if ( o == null ) {
			o = new StandardTokenizer(HLSearchConstants.CURRENT_VERSION, reader);
		}

		
		TokenStream result = new StandardFilter(o);
		
		result = new HyphenSplitTokenFilter(result) ;
		
		// Stop words are removed before folding and lowercasing, so they are compared against
		// tokens as the tokenizer produced them. The true flag leaves position gaps where words
		// were removed.
		result = new StopFilter(true, result, stop_set);
		 
		result = new ASCIIFoldingFilter(result) ;
		
		result = new LowerCaseFilter(result) ;
		
		return result;
	}
	
	
	private String convertBritishToAmerican(String str) throws IOException {
		// Returns its argument unchanged.
		return str; 
	}
}
