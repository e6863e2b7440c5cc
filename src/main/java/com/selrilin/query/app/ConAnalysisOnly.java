/*
 * Command-line tool that runs text through ConceptAnalyzer's prefilter and then analyzeString, and
 * prints the resulting tokens. main takes either one text argument, or "-f" with a path; with "-f"
 * it reads that file, or standard input for "-", as UTF-8 and prints one output line per input
 * line. Any other argument shape prints the usage text and exits with status 1.
 */
package com.selrilin.query.app;

import com.selrilin.query.kb.ConceptAnalyzer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConAnalysisOnly {

	private static String usageStr = "Usage: java ConAnalysisOnly \"<text>\" | -f <input-file-path>\n" + 
			"	If <text> is given, the entire string is processed by prefilter(), then analyzeString().\n" + 
			"	One line, starting with the original text in quotes, TAB, a token count, TAB, followed by a TAB separated list of words, each quoted\n" + 
			"	will be sent to the standard output per each input line.	If -f <input-file-path> is specified, the text file is read and each line is processed as explained above.\n";

	/**
	 * One analyzer instance is shared by every line processed in a run.
	 */
	private ConceptAnalyzer ca = new ConceptAnalyzer();

	private static void usage() {
		System.out.println(usageStr);
		System.exit(1);
	}

	/**
	 * Prefiltering runs before analysis, and the tokens come from analyzeString applied to the
	 * prefiltered text.
	 */
	protected String[] normalizeToTokens(String s) throws Exception {
		return ca.analyzeString(ca.prefilter(s));
	}

	public void printNormalizedText(String s) throws Exception {
		String[] x = normalizeToTokens(s);
		// Writes the quoted input and the token count, and each token then gets its own leading
		// tab. With tokens a and b the line reads "text", TAB, 2, TAB, TAB, "a", TAB, "b".
		System.out.printf("\"%s\"\t%d\t", s, x.length);
		for(String t: x) {
			System.out.printf("\t\"%s\"", t);
		}
		System.out.println();
	}

	public static void main(String[] args) throws Exception{
		ConAnalysisOnly cao = new ConAnalysisOnly();
		if (args.length==1) {
			cao.printNormalizedText(args[0]);
		} else if (args.length==2) {
			if ("-f".equals(args[0])) {
				InputStream is;
				// A path of "-" reads standard input instead of a file.
				if ("-".equals(args[1])) {
					is = System.in;
				} else {
					is = new FileInputStream(args[1]);
				}
				BufferedReader infile = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while((line = infile.readLine())!=null) {
					cao.printNormalizedText(line);
				}
				infile.close();
			} else {
				usage();
			}
		} else {
			usage();
		}
	}

}
