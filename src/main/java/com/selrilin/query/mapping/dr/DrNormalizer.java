/*
 * Turns a doctor name into a lookup key by lowercasing, removing punctuation that is followed by a
 * space, stripping one leading title, removing degree and suffix tokens, and collapsing
 * whitespace.
 */
package com.selrilin.query.mapping.dr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DrNormalizer {
	private static final Logger LOGGER = Logger.getLogger(DrNormalizer.class);

	public static Pattern space_ptn = Pattern.compile("\\s+");
	public static Pattern end_punc_ptn = Pattern.compile("[\\.\\,\\;\\?\\!:]+[\\s]+");
	public static Pattern prefix_ptn = Pattern.compile("^\\s*(doctor|dr|jr|sr)\\s+");
	public static Pattern postfix_ptn = Pattern.compile("([,\\.]?\\s+(md|phd|ph\\.d|lcmsw|msw|facs|do|d\\.o|mspt|sr|jr|ii|iii|esq)[,\\.]?)+(\\s|\\b)+"); 

    public String normalizeDrName(String name) {
		if(name != null) {
			String norm = name.toLowerCase();

			// A space is appended so that punctuation at the very end also matches. For "Dr. John
			// Smith, MD" this gives "dr john smith md ", the title step gives "john smith md ",
			// and the last steps give "john smith".
			Matcher m = end_punc_ptn.matcher(norm + " ");
			norm = m.replaceAll(" ");
			m = prefix_ptn.matcher(norm);
			norm = m.replaceFirst("");
			m = postfix_ptn.matcher(norm + " ");
			if(m.find()) { // strip degree and suffix postfixes
				norm = m.replaceAll(" ");
			}
			
			// collapse repeated spaces and trim
			m = space_ptn.matcher(norm);
			norm = m.replaceAll(" ");
			norm = norm.trim();
			return norm;
		}
		// A null name is returned as null.
		return name;
	}

}
