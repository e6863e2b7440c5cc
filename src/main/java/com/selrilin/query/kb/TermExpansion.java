/*
 * Turns a search term into a joined form. expandTerm first tries the hyphen rule, where "anti-hiv"
 * becomes "antihiv". If that changes nothing, it tries the word-plus-short-token rule on the
 * original input, where "hep C" becomes "hepC". Each rule returns null when it makes no change, so
 * a null from expandTerm means neither rule applied.
 */
package com.selrilin.query.kb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TermExpansion {

	private static Pattern space_pt = Pattern.compile("\\s+");
	public String expandTerm(String term) {
		String t = this.expandDashTerm2(term);
		if (t==null)
			t = expandWordNumTerm(term);
		return t;
	}
	
	public String expandDashTerm(String term) {
		if (term.contains("-")) {
			StringBuffer sb = new StringBuffer();
			String tokens[] = space_pt.split(term);
			boolean expanded = false;
			for (String t: tokens) {
				String t2 = null;
				int i = t.indexOf('-');
				if (i > 0) {
					String t1 = t.substring(0,i).toLowerCase();
				}
				
				if (t2 == null)
					sb.append(t + " ");
				else {
					sb.append(t2+ " ");
					expanded = true;
				}
			}
			if (expanded) {
				return sb.toString().trim();
			}
		}
		
		return null;
	}

	private static Pattern dash_pt = Pattern.compile("\\b(anti|non|pro)\\-(\\w+)", Pattern.CASE_INSENSITIVE);
	public String expandDashTerm2(String term) {
		if (term.contains("-")) {
			StringBuffer sb = new StringBuffer();
			String tokens[] = space_pt.split(term);
			boolean expanded = false;
			for (String t: tokens) {
				Matcher m = dash_pt.matcher(t);
				if (m.find()) {						
					// The whole token is replaced by the two joined groups alone, so "(anti-hiv)"
					// yields "antihiv" and "Anti-hiv" keeps its case as "Antihiv".
					sb.append(m.group(1) + ""+ m.group(2) + " ");
					expanded = true;
				}
				else {				
					sb.append(t + " ");
				}
			}
			if (expanded) {
				return sb.toString().trim();
			}
		}
		
		return null;
	}


	private static Pattern word_num_pt = Pattern.compile("\\b([a-zA-Z]{2,})\\s+([a-zA-Z0-9]|[iv]{2}|iii)\\b([\\S]?)", Pattern.CASE_INSENSITIVE);
	public String expandWordNumTerm(String term) {
		Matcher m = word_num_pt.matcher(term);
		// Only the first match is checked. "x by J.R. y" matches "by J" with "." in group 3, so
		// the result is null.
		if (m.find() && m.group(3).length()==0) {
			String t2 = m.replaceFirst(m.group(1) + ""+ m.group(2));
			return t2;
		}
		return null;
	}

	public static void main(String[] args) {
		TermExpansion te = new TermExpansion();
		te.expandTerm("x anti-hiv y");
		te.expandTerm("Anti-hiv");
		te.expandTerm("ant-hiv");
		te.expandTerm("x non-organic y");
		te.expandTerm("Non-organic");
		te.expandTerm("non-organic");
		te.expandTerm("a - b - ");
		te.expandTerm("a hep C sdf ");
		te.expandTerm("a hep CC sdf ");
		te.expandTerm("a receptor 1 b ");
		te.expandTerm("a receptor 11 b ");
		
		te.expandTerm("a ABC ii b ");
		te.expandTerm("a ABC VI b ");
		te.expandTerm("x MPS III C Symptoms");
		te.expandTerm("x by JR y");
		te.expandTerm("x by J_R. y");
		te.expandTerm("x by J.R. y");
		te.expandTerm("x by J-R. y");
		te.expandTerm("x by J&R. y");
		
		te.expandTerm("x 123 4 y");
		te.expandTerm("x 123 4-y");
		
		te.expandTerm("x a 4 y");
		
	}
	
}
