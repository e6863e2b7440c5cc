/*
 * Stand-in for the Lucene tokenizer backed by Zelda, the maker's linguistic server (used for
 * French text), which can't be had. It tokenises French text locally: words are runs of letters
 * and digits; a hyphen or an apostrophe followed by a letter stays inside the word ("rendez-vous",
 * "aujourd'hui"), except that an elided article or pronoun is a token of its own with its
 * apostrophe ("l'hôpital" -> "l'", "hôpital"); a point or comma between digits stays in the
 * number ("2,5"). Case and accents are kept.
 */
package com.selrilin.zelda.lucene;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

public final class XeldaTokenizer extends Tokenizer {

	// French elided forms, lower case, without the apostrophe
	private static final Set<String> ELISIONS = new HashSet<String>(Arrays.asList(
			"c", "d", "j", "l", "m", "n", "s", "t", "qu", "jusqu", "lorsqu", "puisqu", "quoiqu"));

	private final TermAttribute termAtt;

	private String text;
	private int pos;

	public XeldaTokenizer(Reader input) {
		super(input);
		termAtt = (TermAttribute) addAttribute(TermAttribute.class);
	}

	public boolean incrementToken() throws IOException {
		if (text == null) {
			text = IOUtils.toString(input);
			pos = 0;
		}
		clearAttributes();
		int n = text.length();
		while (pos < n && !Character.isLetterOrDigit(text.charAt(pos))) {
			pos++;
		}
		if (pos >= n) {
			return false;
		}
		int start = pos;
		int end = start;
		while (end < n) {
			char c = text.charAt(end);
			if (Character.isLetterOrDigit(c)) {
				end++;
			} else if (end + 1 < n && inWord(text.charAt(end - 1), c, text.charAt(end + 1))) {
				if (isApostrophe(c) && ELISIONS.contains(text.substring(start, end).toLowerCase())) {
					end++; // the elided word ends with its apostrophe
					break;
				}
				end += 2;
			} else {
				break;
			}
		}
		pos = end;
		termAtt.setTermBuffer(text.substring(start, end));
		return true;
	}

	// a joining character: hyphen or apostrophe before a letter, point or comma between two digits
	private static boolean inWord(char before, char c, char after) {
		if (c == '-' || isApostrophe(c)) {
			return Character.isLetterOrDigit(before) && Character.isLetter(after);
		}
		if (c == '.' || c == ',') {
			return Character.isDigit(before) && Character.isDigit(after);
		}
		return false;
	}

	private static boolean isApostrophe(char c) {
		return c == '\'' || c == '\u2019';
	}
}
