package com.selrilin.lucene;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * Splits a hyphenated token into its parts, e.g. "hiv-1" into "hiv" and "1", each a token of its
 * own. Empty parts (leading, trailing or doubled hyphens) are dropped.
 */
public final class HyphenSplitTokenFilter extends TokenFilter {

	private final TermAttribute termAtt;
	private final LinkedList<String> parts = new LinkedList<String>();

	public HyphenSplitTokenFilter(TokenStream input) {
		super(input);
		termAtt = (TermAttribute) addAttribute(TermAttribute.class);
	}

	/**
	 * A term made only of hyphens gives no part, so the loop reads on. Only the term is set, so
	 * every part keeps the other attributes of its source token.
	 */
	public boolean incrementToken() throws IOException {
		while (parts.isEmpty()) {
			if (!input.incrementToken()) {
				return false;
			}
			for (String part : termAtt.term().split("-")) {
				if (part.length() > 0) {
					parts.add(part);
				}
			}
		}
		termAtt.setTermBuffer(parts.removeFirst());
		return true;
	}
}
