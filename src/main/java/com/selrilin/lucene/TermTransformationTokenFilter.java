package com.selrilin.lucene;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * Replaces each term that is a key of the transformation map by its value, e.g. "α" by "alpha".
 * Other terms pass unchanged. The term is changed in the shared term attribute, so it is seen
 * through the attribute of any stream of the chain.
 */
public final class TermTransformationTokenFilter extends TokenFilter {

	private final TermAttribute termAtt;
	private final Map<String, String> transforms;

	public TermTransformationTokenFilter(TokenStream input, Map<String, String> transforms) {
		super(input);
		this.transforms = transforms;
		termAtt = (TermAttribute) addAttribute(TermAttribute.class);
	}

	public boolean incrementToken() throws IOException {
		if (!input.incrementToken()) {
			return false;
		}
		// The whole term must match exactly, case included. A value is not looked up again, so a
		// value that is itself a key stays as it is.
		String to = transforms.get(termAtt.term());
		if (to != null) {
			termAtt.setTermBuffer(to);
		}
		return true;
	}
}
