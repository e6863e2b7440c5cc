package org.apache.lucene.analysis;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * Porter stemming with corrections: a term that is a key of the corrections map gets the mapped
 * stem ("women" -> "woman", "aids" -> "aids"); any other term is stemmed by Lucene's
 * PorterStemmer. The stemmer is package-private, hence this package. The map may be null (no
 * corrections). Terms are expected in lower case.
 */
public final class HLPorterStemFilter extends TokenFilter {

	private final PorterStemmer stemmer = new PorterStemmer();
	private final TermAttribute termAtt;
	private final Map<String, String> corrections;

	public HLPorterStemFilter(TokenStream input, Map<String, String> corrections) {
		super(input);
		this.corrections = corrections;
		termAtt = (TermAttribute) addAttribute(TermAttribute.class);
	}

	public boolean incrementToken() throws IOException {
		if (!input.incrementToken()) {
			return false;
		}
		// A correction is matched on the exact term and is not stemmed further.
		String stem = corrections == null ? null : corrections.get(termAtt.term());
		if (stem != null) {
			termAtt.setTermBuffer(stem);
		} else if (stemmer.stem(termAtt.termBuffer(), 0, termAtt.termLength())) {
			termAtt.setTermBuffer(stemmer.getResultBuffer(), 0, stemmer.getResultLength());
		}
		return true;
	}
}
