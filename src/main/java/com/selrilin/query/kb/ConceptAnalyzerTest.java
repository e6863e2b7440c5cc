/*
 * Drives ConceptAnalyzer through its text steps (prefilter, normalizeString, analyzeString,
 * acronym and preserved-term conversion, and end stop-word and punctuation removal) on fixed
 * phrases or on lines read from files, and prints each stage. Checks against expected strings
 * happen in only five places: the keyword-style pattern, accent, Greek glyph and British spelling
 * tests, and nowhere else. Both main and testAll assign testDir from the "qe" config before
 * calling anything else, because the file-based helpers build their default paths from it. main
 * uses the int overloads of testAnalyzerForQuery, while testAll passes null to the String
 * overloads.
 */
package com.selrilin.query.kb;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

/**
 * This is a test class for ConceptAnalyzer.
 * 
 */
public class ConceptAnalyzerTest {

	/**
	 * Assigned in main and testAll, from the "test_dir" value of the "qe" config. When given a null file,
	 * the file-based tests build their default input paths from it.
	 */
	private static String  testDir;

	/**
	 * Runs the query analyzer for language id 5 and then for id 1, followed by the phrase tests in
	 * a fixed order. Any Exception stops the rest of the run and prints the usage line, but an
	 * assertion failure is an Error and escapes this catch.
	 */
	public static void main(String[] args) {
		final String usage = "usage: ConceptAnalyzer [file]"; 
		
		try {
			// Reading the config can throw, and that lands in the catch below before any test has
			// run.
			testDir = Config.getConfig("qe").getValue("test_dir");
			String file = null;
			if (args.length > 0)
				file = args[0];
			
			// The literal 5 is an int, so this calls the in-code phrase overload rather than the
			// String file overload.
			testAnalyzerForQuery(5);
			testAnalyzerForQuery();
			testPrefilter();
			testEndPunctuations();
			testWildcard();
			testNormalizing();
			testAcronym();
			testKeywordStylePatterns();
			testCompoundWord();
			testStemming();
			testSorting();
			testEndStop();
			testAccentRemoval();
			testTransformGreekGlyphs();
			testBritishToAmerican();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(usage);
		}
	}
	
	@Test
	public void testAll() throws Exception {
		// The config directory is set before getConfig, so the "qe" lookup on the next line reads
		// from it.
		Config.setConfigDir("/prod/web/config");
		testDir = Config.getConfig("qe").getValue("test_dir");
		// Passing null makes each file-based helper fall back to its default file under testDir.
		testPrefilterForQuery(null);
		testAnalyzerForQuery(null);
		testAnalyzerForLinker(null);
		testPrefilter();
		testWildcard();
		testNormalizing();
		testKeywordStylePatterns();
		testAcronym();
		testPreservedTerms(null);
		testCompoundWord();
		testStemming();
		testSorting();
		testEndStop();
		testAccentRemoval();
		testTransformGreekGlyphs();
		testBritishToAmerican();
	}
		
	/**
	 * Uses language id 1, the same as main's second query run.
	 */
	public static void testAnalyzerForQuery() throws Exception {
		testAnalyzerForQuery(1);
	}
		
	/**
	 * The phrases cover a digit token, mixed case, quotes, and a U+FFFD replacement character
	 * around cold; they go through normalize.
	 */
	public static void testAnalyzerForQuery(int lng_id) throws Exception {
		 List<String> lines = new ArrayList<String>();
		 lines.add("A 313");
		 lines.add("12d s");
		 lines.add("cancers Cancers");
		 lines.add("\"cold\"");
		 lines.add(".\uFFFDcold.\uFFFD");  // with bad char 00FFFD
		ConceptAnalyzer ana = AnalyzerHelper.createQueryConceptAnalyzer(lng_id);
		normalize(ana, lines);
	}
	
	/**
	 * normalizeString receives the prefilter output, not the raw line, so what it prints reflects
	 * both steps. Each line is trimmed first, and the two stages are printed indented under it.
	 */
	private static void normalize(ConceptAnalyzer ana, List<String> lines) throws Exception {
		for (String line: lines) {
			line = line.trim();
			System.out.println(line);
			String filtered_line = ana.prefilter(line);
			System.out.println(" prefilter: "  + filtered_line);
			String norm = ana.normalizeString(filtered_line);
			System.out.println(" normalized: " + norm);
		}
	}
	
	/**
	 * Uses a plain analyzer with stemming off, and prints the filtered text followed by the raw
	 * line.
	 */
	public static void testPrefilterForQuery(String file) throws Exception {
		ConceptAnalyzer ana = new ConceptAnalyzer();
		ana.enableStem(false);
		
		// If testDir was never assigned, string concatenation turns this into the path
		// "null/test-queries.txt".
		if (file == null)
			file = testDir +"/test-queries.txt";
		
		List<String> lines = Utils.readTextAsStringList(new File(file));
		for (String line: lines) {
			line = line.trim();
			System.out.println(ana.prefilter(line) + " <- " + line);
		}
	}
	
	/**
	 * Does the same per-line work as normalize, but with lines from a file and the analyzer built
	 * by the no-argument createQueryConceptAnalyzer.
	 */
	public static void testAnalyzerForQuery(String file) throws Exception {
		
		ConceptAnalyzer ana = AnalyzerHelper.createQueryConceptAnalyzer();
		
		if (file == null)
			file = testDir +"/test-queries.txt";
		
		List<String> lines = Utils.readTextAsStringList(new File(file));
		for (String line: lines) {
			line = line.trim();
			System.out.println(line);
			String filtered_line = ana.prefilter(line);
			System.out.println(" prefilter: "  + filtered_line);
			String norm = ana.normalizeString(filtered_line);
			System.out.println(" normalized: " + norm);
		}
	}
        
	/**
	 * Runs the same loop over the same default query file, but with the indexer analyzer, so its
	 * output can be compared with the query helpers.
	 */
	public static void testAnalyzerForIndexing(String file) throws Exception {
		
		ConceptAnalyzer ana = AnalyzerHelper.createIndexerConceptAnalyzer();
		
		if (file == null)
			file = testDir +"/test-queries.txt";
		
		List<String> lines = Utils.readTextAsStringList(new File(file));
		for (String line: lines) {
			line = line.trim();
			System.out.println(line);
			String filtered_line = ana.prefilter(line);
			System.out.println(" prefilter: "  + filtered_line);
			String norm = ana.normalizeString(filtered_line);
			System.out.println(" normalized: " + norm);
		}
	}

        /**
         * Unlike the query helpers, this does not trim lines, so leading and trailing whitespace
         * reaches prefilter.
         */
        public static void testAnalyzerForLinker(String file) throws Exception {
		
		if (file == null)
			file = testDir+"/test-text.txt";
		ConceptAnalyzer ana = AnalyzerHelper.createLinkerConceptAnalyzer();
		// for testing  
		ana.enableAlphaSort(false);
		ana.enableAcronym(true);
		
		List<String> lines = Utils.readTextAsStringList(new File(file));
		for (String line: lines) {
			System.out.println(line);
			String filtered_line = ana.prefilter(line);
			System.out.println(" prefilter: "  + filtered_line);
			String norm = ana.normalizeString(filtered_line);
			System.out.println(" normalized: " + norm);
		}
	}
        
	/**
	 * With a null file a fixed phrase list is used. Each line is printed through both
	 * convertPreservedTerm and convertPreservedTerm2, so the two results sit side by side.
	 */
	public static void testPreservedTerms(String file) throws Exception {
		List<String> lines;
		if (file == null) {
			String[] phrases = new String[] 
			      {"C&S",
					"A Slip of The Tongue",
					"A Taste of your own medicine",
					"A & D",
					"Addison's",
					"Alcortin A"
			      };
			lines = Arrays.asList(phrases);
		} else {
			lines = Utils.readTextAsStringList(new File(file));
		}
	
		ConceptAnalyzer ana = new ConceptAnalyzer();
		for (String line: lines) {
			System.out.println(line + " => " + ana.convertPreservedTerm(line));
			System.out.println(line + " => " + ana.convertPreservedTerm2(line));
		}
	}
	
	
	/**
	 * Each input is checked against the expected string at the same index. The expectations show
	 * tokens that contain capitals lowercased with "acrnm" appended, for example "HAMLET" becoming
	 * "hamletacrnm", and "OF 9000" joined into "of_9000acrnm", while "breast cancer" stays
	 * unchanged.
	 */
	private static void testKeywordStylePatterns() {
		ConceptAnalyzer ana = new ConceptAnalyzer();
		
		String[] keywordStylePatterns = new String[] {
				"L-factor globulization",
				"administer two drops OF-9000 daily",
				"administer 20 drops OF 9000 daily",
				"RPT1D and SPT1D readings normal",
				"HAMLET has been assigned the TASK of killing HORATIO",
				"breast cancer"
			};
		
		String[] expectedOutputs = new String[] {
					"l-factoracrnm globulization",
					"administer two drops of-9000acrnm daily",
					"administer 20acrnm drops of_9000acrnm daily",
					"rpt1dacrnm and spt1dacrnm readings normal",
					"hamletacrnm has been assigned the taskacrnm of killing horatioacrnm",
					"breast cancer"
				};
		
		// This catch only covers exceptions. A failed assertEquals throws an Error, which leaves
		// the method at the first mismatch.
		try {
			int i = 0;
			for (String keywordStylePattern : keywordStylePatterns) {
				System.out.println("input="+keywordStylePattern);
				String term = ana.prefilter(keywordStylePattern);
				System.out.println("...output (keyword_style_pattern)="+term);
				// The counter advances in step with the for-each loop, so both arrays must stay
				// the same length. An extra input would raise ArrayIndexOutOfBoundsException,
				// which the catch swallows.
				Assert.assertEquals(term, expectedOutputs[i]);
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Acronym handling is switched on. The output is only printed, for inputs that vary dots,
	 * case, hyphens and surrounding spaces.
	 */
	private static void testAcronym() throws Exception {
		ConceptAnalyzer ana = new ConceptAnalyzer();
		ana.enableAcronym(true);
		
		System.out.println(ana.preserveAcronyms("HIV-1"));
		System.out.println(ana.preserveAcronyms("WHO W.H.O. W.H.O W.HO, W.H. W. w.h.o. W.1."));
		System.out.println(ana.preserveAcronyms("ALB"));
		System.out.println(ana.preserveAcronyms("AIDS"));
		System.out.println(ana.preserveAcronyms(" AIDS "));
		System.out.println(ana.preserveAcronyms("AIDS drug"));
		System.out.println(ana.preserveAcronyms("AID-S"));
		System.out.println(ana.preserveAcronyms("Aids"));
		System.out.println(ana.preserveAcronyms("ED"));
		System.out.println(ana.preserveAcronyms("EDS"));
		System.out.println(ana.preserveAcronyms("Am ED "));
	}
	
	
	/**
	 * With stemming off, the printed output shows what prefilter alone does to the positions of
	 * wildcards ? and *, and to joining characters such as _, +, =, @ and &.
	 */
	private static void testPrefilter() throws Exception {
		ConceptAnalyzer ana = new ConceptAnalyzer();
		ana.enableStem(false);
		
		String[] phrases = new String[] 
		      {".\uFFFDcold.\uFFFD",
		    		  	"WHO W.H.O. W.H.O W.HO, W.H. W. w.h.o. W.1.",
		    		  	"b and a or c",
					"b?a*c",
					"?b?a*c*",
					"?b_a+c*",
					"?b-a=c*",
					"?b.a.c*",
					"?b@a.c*",
					"??b",
					"b??*",
					"??b??",
					"??b**a*",
					  "a??b??*",
					  "??b",
					  "b???*",
					  "??*b???",
					  "???b***a*",
					  "a???b??*",
					  "  a  b  c  ", "a & d",
					  " Vitamin a",
					  " Vitamin a &d t-PA b t-paa at-pa",
					  " Vitamin a b c a & d ",
					  " dm-s drug ",
					  " AIDS aids aid&s "
		      	};
		for (int i = 0; i < phrases.length; i++)
			System.out.println(phrases[i] + "->" + ana.prefilter(phrases[i]));
	}
	
	/**
	 * The same string is printed normalized raw, prefiltered, and normalized after prefiltering,
	 * so the effect of each step can be told apart.
	 */
	private static void testCompoundWord() throws Exception {
		ConceptAnalyzer ana = new ConceptAnalyzer();
		
		String s1 = "a_b-d&c=1+2";
		System.out.println(ana.normalizeString(s1));
		System.out.println(ana.prefilter(s1));
		System.out.println(ana.normalizeString(ana.prefilter(s1)));
		
		System.out.println(ana.normalizeString("a-1"));
		System.out.println(ana.normalizeString("1-a"));
		System.out.println(ana.normalizeString("a_1"));
		System.out.println(ana.normalizeString("1_a"));
		System.out.println(ana.normalizeString("a.b"));
		System.out.println(ana.normalizeString("1.a"));
		System.out.println(ana.normalizeString(ana.prefilter("a.b.d.c.1.2")));
		System.out.println(ana.normalizeString(ana.prefilter("A&D")));
		System.out.println(ana.normalizeString(ana.prefilter("AB&DC")));
		System.out.println(ana.normalizeString(ana.prefilter("A.B.D&C")));
	}
	
	/**
	 * The first two calls use the analyzer's default alphabetical sort. After sorting is turned
	 * off, the same words "A c b" show their unsorted order.
	 */
	private static void testSorting() throws Exception {
		ConceptAnalyzer ana = new ConceptAnalyzer();
		
		System.out.println(ana.normalizeString("A c b "));
		System.out.println(ana.normalizeString("yes no A c b "));
		ana.enableAlphaSort(false);
		System.out.println(ana.normalizeString("A c b"));
	}
	
	/**
	 * The first analyzer has stemming off, and a fresh one uses the defaults, so "aches" is
	 * printed both without and with stemming.
	 */
	private static void testStemming() throws Exception {
		ConceptAnalyzer ana = new ConceptAnalyzer();
		ana.enableStem(false);
		System.out.println(ana.normalizeString("aches"));
		
		ana = new ConceptAnalyzer();
		System.out.println(ana.normalizeString("allergy"));
		System.out.println(ana.normalizeString("allergies"));
		System.out.println(ana.normalizeString("aches"));
		System.out.println(ana.normalizeString("ache's"));
		System.out.println(ana.normalizeString("ache"));
		System.out.println(ana.normalizeString("aching"));
	}
	
	/**
	 * Reads the preserved-terms list and, with sorting off, prefilters and normalizes the first
	 * tab-separated field of each line. It writes "normalized TAB original line" to the .norm.txt
	 * file.
	 */
	private static void testNormalizing() throws Exception {
		
		try {
			ConceptAnalyzer ana = new ConceptAnalyzer(); 
			ana.enableAlphaSort(false);
			File file = new File("/prod/web/data/qekb/preserved-terms.txt");
			File file2 = new File("/prod/web/data/qekb/preserved-terms.norm.txt");
			// FileWriter truncates any existing output file.
			FileWriter fw = new FileWriter(file2);
			List<String> lines = Utils.readTextAsStringList(file);
			for (String line: lines) {
				// StringUtils.split with a char treats adjacent tabs as one separator and returns
				// an empty array for an empty line, which the length check then skips.
				String[] words = StringUtils.split(line, '\t');
				if (words.length > 0) {
					String norm = ana.prefilter(words[0]);
					norm = ana.normalizeString(norm);
					System.out.println(words[0] + " => " + norm);
					fw.write(norm + "\t" + line +"\n");
				}
			}
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike testPrefilter, this uses the default analyzer with stemming left on, and it only
	 * prints the results.
	 */
	private static void testWildcard() throws Exception {
		ConceptAnalyzer ana = new ConceptAnalyzer();
		String[] phrases = new String[] 
		      {
					"?b?ac",
					"?b??a**c",
					"b?a*c*",
					"b?a*c xy",
					"*b?a*c? xy",
					"?b@a.c*",
					"?b.a.c*",
					"?b-a_c+d*",
					"?bac xy",
					"bac* xy",
					"?bac* xy"
			      };
			for (int i = 0; i < phrases.length; i++)
				System.out.println(phrases[i] + "->" + ana.prefilter(phrases[i]));
	}
	
	
	
	/**
	 * Shows how removeEndStopWords deals with surrounding brackets, quotes and punctuation, and
	 * with trailing words such as "off".
	 */
	private static void testEndStop() {
		ConceptAnalyzer ana = new ConceptAnalyzer();
		String[] phrases = new String[] 
		      {
					" :cold",
					"energy",
					"my cold off",
					"my cough and cold off",
					"my cold of hell off",
					"My cold OFF",
					"My Vitamin A",
					" my! ",
					" (my cold )",
					" [my cold ]",
					" { my cold } ",
					" \" my cold \" ",
					" :my cold: ",
					" ,my cold, ",
					" ;my cold; ",
					" .my cold. ",
					" ?my cold? ",
					" !my cold! ",
					" :cold off a:",
					" it's the flu ",
					" bupropion [as  ",
					" (tobacco) ",
					" nicotine (tobacco) "
			      };
			for (int i = 0; i < phrases.length; i++)
				System.out.println(phrases[i] + "->" + ana.removeEndStopWords(phrases[i]));
	}
	
	/**
	 * removeEndNonWordChars is static, so no analyzer instance is needed here.
	 */
	private static void testEndPunctuations() {
		 String[] phrases = new String[]  {
								"cold",
								" {([:cold:)]} ",
								" \"'cold'\" ",
								" .\uFFFDcold.\uFFFD ",
								" -_&,.;!?cold-_&,.;!? "
							};
			for (int i = 0; i < phrases.length; i++)
				System.out.println(phrases[i] + "->" + ConceptAnalyzer.removeEndNonWordChars(phrases[i]));
	}
	
	/**
	 * The expectations show accents stripped, stems cut, and tokens sorted. For example,
	 * "Département de Biomathématiques, Université Paris" gives biomathematiqu, de, depart, pari,
	 * universit in alphabetical order.
	 */
	private static void testAccentRemoval() throws Exception {
		String[] accentedWords = new String[] {
				"Les Misérables",
				"Ångström", // matching: angstrom
				"Département de Biomathématiques, Université Paris"
			};
		
		String[] expected = new String[] {
				"le miser",
				"angstrom",
				"biomathematiqu de depart pari universit"
		};
		
		ConceptAnalyzer ana = new ConceptAnalyzer();
		int i = 0;
		for (String accentedWord : accentedWords) {
			System.out.println("input: " + accentedWord);
			String[] tokens = ana.analyzeString(accentedWord);
			StringBuilder buf = new StringBuilder();
			for (String token : tokens) {
				System.out.println("..."+token);
				buf.append(token).append(" ");
			}
			// The loop leaves a trailing space after the last token, and trim removes it before
			// the comparison.
			Assert.assertEquals(expected[i], StringUtils.trim(buf.toString()));
			i++;
		}
	}
	
	/**
	 * The check is that prefilter spells out the Greek letter while keeping the hyphen, so
	 * "β-blockers" becomes "beta-blockers".
	 */
	private static void testTransformGreekGlyphs() throws Exception {
		String[] termsWithGreekGlyphs = new String[] {
				"α hydroxy",
				"β-blockers"
			};
		
		String[] expected = new String[] {
					"alpha hydroxy",
					"beta-blockers"
				};
		
		ConceptAnalyzer ana = new ConceptAnalyzer();
		int i = 0;
		for (String term : termsWithGreekGlyphs) {
			System.out.println("input="+term);
			StringBuilder buf = new StringBuilder();
			String prefiltered = ana.prefilter(term);
			Assert.assertEquals(expected[i], prefiltered);
			System.out.println("...output (greek glyphs)="+ prefiltered);
			i++;
		}
	}
	
	/**
	 * prefilter alone is expected to map British spellings to American ones, such as "oedema" to
	 * "edema" and "organisation" to "organization".
	 */
	public static void testBritishToAmerican() throws Exception {
		String[] britishTerms = new String[] {
					"haemolytic anaemia medications",
					"world health organisation",
					"abnormal behaviour",
					"orthopaedic surgery",
					"effective cauterisation",
					"brain oedema"	
				};
		
		String[] expected = new String[] {
					"hemolytic anemia medications",
					"world health organization",
					"abnormal behavior",
					"orthopedic surgery",
					"effective cauterization",
					"brain edema"	
				};
		
		ConceptAnalyzer ana = new ConceptAnalyzer();
		int i = 0;
		for (String term : britishTerms) {
			String americanTerm = ana.prefilter(term);
			System.out.println("input="+term);
			System.out.println("...(british->american)="+americanTerm);
			Assert.assertEquals(expected[i], americanTerm);
			i++;
		}
	}
	
	/**
	 * Times a single analyzeString call and prints the resulting terms.
	 */
	@Test
	public void testBasicOperation() throws Exception 
	{
		// The config directory is set before the analyzer is constructed.
		Config.setConfigDir("/prod/web/config");
		ConceptAnalyzer analyzer = new ConceptAnalyzer();
		// The timer starts after construction, so it measures only the analyzeString call.
		long start = System.nanoTime();

		String[] terms = analyzer.analyzeString("breast cancer acute", true);
		long elapsed = System.nanoTime() - start;
		
		// The conversion truncates; for example, 1,999,999 ns prints as 1.
		System.out.println(TimeUnit.MILLISECONDS.convert(elapsed, TimeUnit.NANOSECONDS));
		System.out.println(StringUtils.join(terms, ","));
	}
}
