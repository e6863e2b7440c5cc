/*
 * Command-line tool that builds a per-term corpus in three separate modes. With -ys each term gets
 * a directory under the output dir; a web search is given a "<dir>_urls" file path, and the
 * resulting pages are fetched into the term's "docs" subdirectory. With -tc, TermContext reads
 * that docs directory and is given "<dir>_sen.txt" as its output. With -tx, each file in an input
 * directory gets a ".phr" file that copies every line, followed by the phrases found in its second
 * tab field. getTermDir names the directories for both of the first two modes, so they agree on
 * where one term's data lives.
 */
package com.selrilin.query.textmining;

import com.selrilin.query.QueryEngine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 *
 * Collect terms, context and sentences from searches, and extract
 * phrases from sentences.
 * 
 */
public class DataPrep {
	
	private static final Logger LOGGER = Logger.getLogger(DataPrep.class);
		
	/**
	 * Each run of non-word characters collapses to a single "-", e.g. "C++ / Java" becomes
	 * "C-Java"; "&" is already a non-word character.
	 */
	public static Pattern bad_char_pattern = Pattern.compile("[\\W&]+");
	/**
	 * Runs of tabs count as one separator, so consecutive tabs produce no empty fields.
	 */
	public static Pattern tab_pattern = Pattern.compile("\\t+");
	
	public DataPrep() {
		// init query service
		QueryEngine.getQueryService();
	}
	
	public void prepareDocs(List<String> terms, String outdir) {
		if (outdir == null) {
			return;
		}
		for (String term : terms) {
			searchYahooForTerm(term, outdir);
		}
	}
	
	public void searchYahooForTerm(String term, String outdir) {
		File term_dir = getTermDir(term, outdir);
		// The file name follows the cleaned directory name, e.g. term "C++ / Java" gives
		// C-Java/C-Java_urls.
		File urlfile = new File(term_dir, term_dir.getName() + "_urls");
		
		File page_dir = getTermDocDir(term_dir);
		// mkdir creates only the last path level; if outdir itself is missing, both directories
		// fail to be created, and the exists check below skips the search.
		if (!page_dir.exists()) {
			page_dir.mkdir();
		}
		
		if (page_dir.exists()) {
			// search Yahoo and fetch pages 
			YahooSearch yahoo = new YahooSearch();
			List<String> urls = yahoo.searchForUrls(term, urlfile);
			fetchUrls(urls, page_dir);
		}
	}
	
	public void fetchUrls(List<String> urls, File pagedir) {
		if (pagedir == null || !pagedir.exists()) {
			return;
		}
		// An empty URL list starts no fetch.
		if (urls.size() > 0) {
			// fetch each url to a document file
			Fetcher fetcher = new Fetcher(urls, pagedir);
			fetcher.fetch();
		}
	}
	
	public File getTermDir(String term, String outdir) {
		String name = term;
		Matcher m = bad_char_pattern.matcher(term);
		// The find check only avoids building a new string when there is nothing to replace;
		// replaceAll resets the matcher itself.
		if (m.find()) {
			name = m.replaceAll("-");
		}		
		// Terms that differ only in punctuation share a directory, e.g. "a-b" and "a b" both map
		// to "a-b".
		File term_dir = new File(outdir, name);
		if (!term_dir.exists()) {
			term_dir.mkdir();
		}
		return term_dir;
	}
	
	public File getTermDocDir(File termdir) {
		return new File(termdir, "docs");
	}
	
	public void prepareSentences(List<String> terms, String outdir) {
		if (outdir == null) {
			return;
		}
		for (String term : terms) {
			prepareSentencesForTerm(term, outdir);
		}
	}
	
	/**
	 * Reads the docs directory written by searchYahooForTerm, so the -ys mode must have run for
	 * the term first.
	 */
	public void prepareSentencesForTerm(String term, String outdir) {
		try {
			File term_dir = getTermDir(term, outdir);
			File sen_file = new File(term_dir, term_dir.getName() + "_sen.txt");
			
			File page_dir = getTermDocDir(term_dir);		
			if (page_dir.exists()) {
				LOGGER.debug(term + " -> " + sen_file.getCanonicalPath());			
				TermContext context = new TermContext(term, page_dir, sen_file);
				context.findContext();
			} else {
				LOGGER.debug("document directory not available for term: " + term);
			}			
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	public List<String> loadTerms(File f) {
		List<String> terms = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Blank lines, "#" comment lines and lines longer than 50 characters after
				// trimming are skipped.
				if (line.equals("") || line.startsWith("#") || (line.length() > 50)) {
					continue;
				}
				terms.add(line);
				
				String name = line;
				Matcher m = bad_char_pattern.matcher(line);
				if (m.find()) {
					name = m.replaceAll("-");
				}	
			}			
			reader.close();
			LOGGER.info("loaded terms: " + terms.size());
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
		return terms;
	}
	
	/**
	 * Extract phrases from files in input directory. 
	 * Output files with format <em>{input file name}.phr</em>
	 * 
	 * @param indir
	 */
	public void extractPhrases(String indir) {
		try {
			// The listing is taken once before the loop, so ".phr" files written now are not
			// processed in this run but would be in the next one; a non-directory gives null, and
			// the resulting exception is logged.
			File[] infiles = new File(indir).listFiles();
			
			for (File f: infiles) {
				File out = new File(indir, f.getName() + ".phr");
				extractPhrases(f, out);
			}
		} catch (Exception e) {
			LOGGER.error("failed to extract phrases; " + e, e);
		}
	}
	
	/**
	 * Extract phrases from input file to output file
	 * 
	 * @param in
	 * @param out
	 */
	public void extractPhrases(File in, File out) {
		try {
			LOGGER.debug("extract phrase in " + in.getCanonicalPath());
			PhraseRecognizer phraser = new PhraseRecognizer(true);
			BufferedReader reader = new BufferedReader(new FileReader(in));
			BufferedWriter fw = new BufferedWriter(new FileWriter(out));
						
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.equals("") || line.startsWith("#")) {
					continue;
				}
				// Each kept line is copied unchanged, and its phrases follow it as tab-indented
				// lines.
				fw.write(line + "\n");
				
				String[] toks = tab_pattern.split(line);
				// The line needs at least three tab fields, and the second one is used as the
				// sentence, e.g. "t\tThe cat sat.\tx" yields "The cat sat.".
				if (toks.length > 2) {
					String sen = toks[1];
					List<String> phrases = phraser.findPhrasesInSentenceByPOS(sen, 1);
					for (String phr : phrases) {
						fw.write("\t" + phr + "\n");
					}
				}
			}
			
			reader.close();
			fw.close();
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	public static void main(String[] args) {
		String usage = "DataPrep [-ys | -tc | -tx] [-t term | -tf term-file] [-o out-dir] \n"
				+ " -ys            search yahoo for term\n"
				+ " -tc            get term context (i.e. sentence) for term\n"
				+ " -tx in-dir     extract noun phrases from files in input dir\n"
				+ " -t term        search term \n"
				+ " -tf term-file  search term file path \n"
				+ " -o out-dir     output dir \n";
		
		try {
			String term = null;
			String tfile = null;
			String indir = null;
			String outdir = null;
			boolean search_yahoo = false;
			boolean term_context = false;
			boolean term_extraction = false;
			
			// Flags that take a value read the next argument; a trailing flag throws, which leads
			// to exit code 1.
			for (int i = 0 ; i < args.length ; i++) {
				if (args[i].equals("-ys")) {
					search_yahoo = true;
				} else if (args[i].equals("-tc")) {
					term_context = true;
				} else if (args[i].equals("-t")) {
					i++;
					term = args[i];
				} else if (args[i].equals("-tf")) {
					i++;
					tfile = args[i];
				} else if (args[i].equals("-tx")) {
					term_extraction = true;
					i++;
					indir = args[i];
				} else if (args[i].equals("-o")) {
					i++;
					outdir = args[i];
				}
			}
						
			DataPrep prep = new DataPrep();
			List<String> list = new ArrayList<String>();
			// A term file takes precedence over a single -t term.
			if (tfile != null) {
				list = prep.loadTerms(new File(tfile));
			} else if (term != null) {
				list.add(term);
			} 
			
			// Only the first matching mode runs, so -ys wins over -tc, and -tx uses indir and
			// ignores the term list.
			if (search_yahoo && outdir != null) {
				prep.prepareDocs(list, outdir);
			} else if (term_context && outdir != null) {
				prep.prepareSentences(list, outdir);
			} else if (term_extraction && indir != null) {
				prep.extractPhrases(indir);
			} else {
				System.out.println(usage);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// The exit code is 0 even when only the usage text was printed.
		System.exit(0);
	}

}
