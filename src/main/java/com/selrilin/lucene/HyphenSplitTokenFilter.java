package com.selrilin.lucene;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * Splits a hyphenated token into its parts, e.g. "hiv-1" into "hiv" and "1". Each part is a
 * token of its own at the next position, with the offsets of its place in the original token.
 * Empty parts (leading, trailing or doubled hyphens) are dropped; a token made only of hyphens
 * is dropped as a whole.
 */
public final class HyphenSplitTokenFilter extends TokenFilter {

	private final TermAttribute termAtt;
	private final OffsetAttribute offsetAtt;
	private final PositionIncrementAttribute posIncAtt;

	// parts still to be returned: text and start offset, with the state of the original token
	private final LinkedList<String> parts = new LinkedList<String>();
	private final LinkedList<Integer> starts = new LinkedList<Integer>();
	private State state;

	public HyphenSplitTokenFilter(TokenStream input) {
		super(input);
		termAtt = (TermAttribute) addAttribute(TermAttribute.class);
		offsetAtt = (OffsetAttribute) addAttribute(OffsetAttribute.class);
		posIncAtt = (PositionIncrementAttribute) addAttribute(PositionIncrementAttribute.class);
	}

	public boolean incrementToken() throws IOException {
		while (parts.isEmpty()) {
			if (!input.incrementToken()) {
				return false;
			}
			String term = termAtt.term();
			if (term.indexOf('-') < 0) {
				return true;
			}
			int posInc = posIncAtt.getPositionIncrement();
			int from = 0;
			for (int i = 0; i <= term.length(); i++) {
				if (i == term.length() || term.charAt(i) == '-') {
					if (i > from) {
						parts.add(term.substring(from, i));
						starts.add(from);
					}
					from = i + 1;
				}
			}
			if (parts.isEmpty()) {
				continue;
			}
			state = captureState();
			// the first part takes the position increment of the original token
			emit(posInc);
			return true;
		}
		restoreState(state);
		emit(1);
		return true;
	}

	private void emit(int posInc) {
		int tokenStart = offsetAtt.startOffset();
		String part = parts.removeFirst();
		int start = tokenStart + starts.removeFirst();
		termAtt.setTermBuffer(part);
		offsetAtt.setOffset(start, start + part.length());
		posIncAtt.setPositionIncrement(posInc);
	}

	public void reset() throws IOException {
		super.reset();
		parts.clear();
		starts.clear();
		state = null;
	}
}
