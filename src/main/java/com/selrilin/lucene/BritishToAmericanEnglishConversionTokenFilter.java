package com.selrilin.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * Converts British spellings to American ones, term by term, by the rules of the British
 * spelling rules file:
 * <ul>
 * <li>a protected word is left as it is ("hour" is not an "-our" word);</li>
 * <li>a word rule replaces the whole word ("grey" -> "gray") and no other rule applies;</li>
 * <li>otherwise the longest matching prefix rule replaces the start ("oedema" -> "edema"), the
 * longest matching suffix rule replaces the end ("behaviour" -> "behavior"), and every infix rule
 * replaces its text wherever it occurs in the word ("anaemia" -> "anemia").</li>
 * </ul>
 * Rules match the term as it is, so they are written in lower case for lower-cased text.
 */
public final class BritishToAmericanEnglishConversionTokenFilter extends TokenFilter {

	private final TermAttribute termAtt;
	private final Set<String> protectedWords;
	private final Map<String, String> wordRules;
	private final Map<String, String> prefixRules;
	private final Map<String, String> suffixRules;
	private final Map<String, String> infixRules;
	// prefix and suffix keys, longest first
	private final List<String> prefixes;
	private final List<String> suffixes;

	/**
	 * Prefix and suffix keys are sorted here, once, so keys added to those maps afterwards are
	 * never tried.
	 */
	public BritishToAmericanEnglishConversionTokenFilter(TokenStream input, Set<String> protectedWords,
			Map<String, String> wordRules, Map<String, String> prefixRules, Map<String, String> suffixRules,
			Map<String, String> infixRules) {
		super(input);
		this.protectedWords = protectedWords;
		this.wordRules = wordRules;
		this.prefixRules = prefixRules;
		this.suffixRules = suffixRules;
		this.infixRules = infixRules;
		prefixes = longestFirst(prefixRules.keySet());
		suffixes = longestFirst(suffixRules.keySet());
		termAtt = (TermAttribute) addAttribute(TermAttribute.class);
	}

	/**
	 * Longer keys come first, so a longer key is tried before any shorter one that it starts or
	 * ends with; keys of equal length keep the set's iteration order, since the sort is stable.
	 */
	private static List<String> longestFirst(Set<String> keys) {
		List<String> list = new ArrayList<String>(keys);
		Collections.sort(list, new Comparator<String>() {
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		return list;
	}

	public boolean incrementToken() throws IOException {
		if (!input.incrementToken()) {
			return false;
		}
		String term = termAtt.term();
		String converted = convert(term);
		// The buffer is rewritten only when a rule changed the term.
		if (!converted.equals(term)) {
			termAtt.setTermBuffer(converted);
		}
		return true;
	}

	private String convert(String term) {
		if (protectedWords.contains(term)) {
			return term;
		}
		String word = wordRules.get(term);
		if (word != null) {
			return word;
		}
		// Only the first matching prefix, which is the longest, applies.
		for (String prefix : prefixes) {
			if (term.startsWith(prefix)) {
				term = prefixRules.get(prefix) + term.substring(prefix.length());
				break;
			}
		}
		// The suffix is matched on the term as the prefix rule left it, and again only the longest
		// one applies.
		for (String suffix : suffixes) {
			if (term.endsWith(suffix)) {
				term = term.substring(0, term.length() - suffix.length()) + suffixRules.get(suffix);
				break;
			}
		}
		// Infix rules run last, on the result of both. Each one works on the output of the one
		// before, in the map's iteration order, so a later rule can match text an earlier rule put
		// in.
		for (Map.Entry<String, String> infix : infixRules.entrySet()) {
			term = term.replace(infix.getKey(), infix.getValue());
		}
		return term;
	}
}
