/*
 * Maps text files to concepts through the shared query service and logs results, timings and free
 * memory, as a hand-run harness. testMapTextDir walks a directory and passes each file to
 * testMapTextFile, which reads it, maps it, then logs and writes each term. The stress methods
 * repeat one mapping either in a loop or across daemon worker threads. The workers share
 * activeThreads and lastRequestStart with the caller under this object's monitor, and the caller
 * polls them. loadExpectedConceptsInFile turns a tab-separated file into per-file lists of
 * sentences and their mapped terms.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.mapping.MappedTerm;
import com.selrilin.query.mapping.SentenceConcepts;
import com.selrilin.query.mapping.TextTermConcepts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TextParsingTest {
	private static final Logger LOGGER = Logger.getLogger(TextParsingTest.class);

	/**
	 * Count of running ParseThreadInternal workers; workers change it only while holding this
	 * object's lock.
	 */
	private int activeThreads = 0;
	/**
	 * Time of the most recent request started by any worker; the polling loop uses it to detect a
	 * stall.
	 */
	private long lastRequestStart = 0;

	public TextParsingTest() {
		QueryEngine.getQueryService(); // load qe models and data
	}

	private void testMapTextFile(String file, int app, BufferedWriter fw,
			List<SentenceConcepts> scons) {
		System.out.println(file);
		try {
			// Values 1 and 2 take identical paths; any other value only prints the path.
			// Exceptions are logged and swallowed, so a directory run moves on to the next file.
			if (app == 2) {
				String text = TextConceptMapper.readText(new File(file));
				List<TextTermConcepts> termCons = QueryEngine
						.getQueryService().getTermConceptsForText(text);
				for (TextTermConcepts term : termCons) {
					LOGGER.info("\n" + term);
					if (fw != null) fw.write(term + "\n");
				}
			} else if (app == 1) {
				String text = TextConceptMapper.readText(new File(file));
				List<TextTermConcepts> termCons = QueryEngine
						.getQueryService().getTermConceptsForText(text);
				for (TextTermConcepts term : termCons) {
					LOGGER.info("\n" + term);
					if (fw != null) fw.write(term + "\n");
				}
			}

		} catch (Exception e) {
			LOGGER.error("error in mapping concept in text file: " + file + "; "
					+ e, e);
		}
	}

	public void testMapTextDir(String indir, String outdir, int app) {
		LOGGER.info("testing concept mapping in text in dir: " + indir
				+ "; writing test results to dir: " + outdir);
		try {
			File in_dir = new File(indir);
			// listFiles returns null when indir is not a directory; the loop then throws, and the
			// outer catch logs it and ends the run.
			File[] infiles = in_dir.listFiles();

			for (File f : infiles) {
				if (f.isFile()) {
					// One output per top-level file, named after it, e.g. notes.txt gives
					// notes.txt.con in outdir.
					File confile = new File(outdir, f.getName() + ".con");
					BufferedWriter fw = new BufferedWriter(new FileWriter(
							confile));
					testMapTextFile(f.getAbsolutePath(), app, fw, null);
					fw.close();
				} else if (f.isDirectory()) {
					String subdirname = f.getName();
					// All files directly inside a subdirectory write into one shared output, e.g.
					// set1 gives set1.con; deeper subdirectories are skipped.
					File confile = new File(outdir, subdirname + ".con");
					BufferedWriter fw = new BufferedWriter(new FileWriter(
							confile));
					// Expected results sit beside the output as e.g. set1.con.expd.txt; when the
					// file is missing the loader returns an empty map.
					File expfile = new File(outdir, subdirname + ".con.expd.txt");
					Map<String, List<SentenceConcepts>> file_con_map = loadExpectedConceptsInFile(expfile);
					File[] files = f.listFiles();
					long start = System.currentTimeMillis();
					for (File f2 : files) {
						if (f2.isFile()) {
							List<SentenceConcepts> scons = null;
							if (file_con_map.containsKey(f2.getName())) {
								file_con_map.get(f2.getName());
							}
							testMapTextFile(f2.getAbsolutePath(), app, fw, scons);
						}
					}
					long end = System.currentTimeMillis();
					long span = end - start;
					// Free heap in bytes is divided by 1,000,000, so 524,288,000 bytes logs as
					// 524.
					LOGGER.info("files=" + files.length + " time(ms)=" + span
							+ " memory(mb)="
							+ (Runtime.getRuntime().freeMemory() / 1000000));
					fw.close();
				}
			}
		} catch (Exception e) {
			LOGGER.error("error in mapping text in directory: " + indir + "; "
					+ e, e);
		}
	}

	public void stressTestMapTextFile(String file, int cycles) {
		String text = TextConceptMapper.readText(new File(file));
		stressTestMapText(text, cycles);
	}

	public void stressTestMapText(String text, int cycles) {
		// Each cycle is timed separately; a failed call is logged and its elapsed time is still
		// reported.
		for (int i = 0; i < cycles; i++) {
			long start = System.currentTimeMillis();
			try {
				QueryEngine.getQueryService().getTermConceptsForText(text);
			} catch (Exception e) {
				LOGGER.error(e, e);
			}
			long span = System.currentTimeMillis() - start;
			LOGGER.info(i + ": text=" + text.length() + ", time(ms)=" + span
					+ ", free memory(mb)="
					+ (Runtime.getRuntime().freeMemory() / 1000000));
		}
	}

	public void stressTestMapTextFileThreaded(String file, int cycles,
			int threads) {
		String text = TextConceptMapper.readText(new File(file));
		long start = System.currentTimeMillis();
		// Worker names are the indexes "0" up to threads-1.
		for (int i = 0; i < threads; i++) {
			String name = String.valueOf(i);
			ParseThreadInternal pt = new ParseThreadInternal(name, text, cycles);
			pt.start();
		}
		// wait for threads to finish
		do {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
			}
			synchronized (this) {
				if ((System.currentTimeMillis() - lastRequestStart) > (20 * 1000)) {
					// force exit if hung threads
					LOGGER.warn("aborting hung threads: " + activeThreads);
					return;
				}
			}
		} while (activeThreads > 0);
		long span = System.currentTimeMillis() - start;
		LOGGER.debug("threads=" + threads + " cycles=" + cycles
				+ " total time(ms)=" + span);
	}

	private class ParseThreadInternal extends Thread {
		private String name;
		private String text;
		private int cycles;

		public ParseThreadInternal(String name, String text, int cycles) {
			this.name = name;
			this.text = text;
			this.cycles = cycles;
			setDaemon(true);
			setName(name);
		}

		/**
		 * Increments the count first and decrements in finally, so the count stays balanced even
		 * when mapping throws. Any Throwable, including an interrupt during sleep, ends this
		 * worker's remaining cycles. The logged time covers only the mapping call, not the
		 * two-second pause.
		 */
		public void run() {
			try {
				synchronized (TextParsingTest.this) {
					activeThreads++;
				}
				for (int i = 0; i < cycles; i++) {
					synchronized (TextParsingTest.this) {
						TextParsingTest.this.lastRequestStart = System
								.currentTimeMillis();
					}
					long start = System.currentTimeMillis();
					List<TextTermConcepts> terms = QueryEngine
							.getQueryService().getTermConceptsForText(text);
					long span = System.currentTimeMillis() - start;
					LOGGER.debug("thread=" + name + " cycle=" + i
							+ " results=" + terms.size() + " time(ms)=" + span);
					Thread.sleep(2000);
				}
			} catch (Throwable e) {
				LOGGER.error("parse error; " + e);
			} finally {
				synchronized (TextParsingTest.this) {
					activeThreads--;
				}
			}
		}
	}

	private Map<String, List<SentenceConcepts>> loadExpectedConceptsInFile(
			File confile) {
		Map<String, List<SentenceConcepts>> file_map = new HashMap<String, List<SentenceConcepts>>();
		if (confile == null || !confile.exists()) {
			return file_map;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(confile));
			String line;
			String filename = null;
			String senNum = null;
			SentenceConcepts senCons = null;
			MappedTerm term = null;
			List<SentenceConcepts> senList = null;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed, and blank or #-prefixed lines are skipped. StringUtils.split
				// merges adjacent tabs, so an empty field shifts the later fields left.
				line = line.trim();
				if (line.equals("") || line.startsWith("#"))
					continue;
				String[] tokens = StringUtils.split(line, '\t');
				// A change in the first field starts a new list; if the same file name returns
				// later, put replaces its earlier list.
				if (!tokens[0].equals(filename)) {
					filename = tokens[0];
					senList = new ArrayList<SentenceConcepts>();
					senNum = null;
					senCons = null;
					term = null;
					file_map.put(filename, senList);
				}
				// Sentence line: file, sentence number, text. A new SentenceConcepts is made only
				// when the number differs from the previous sentence line.
				if (tokens.length == 3) { // sentence
					if (!tokens[1].equals(senNum)) {
						senNum = tokens[1];
						senCons = new SentenceConcepts(tokens[1], tokens[2]);
						term = null;
						senList.add(senCons);
					}
				} else if (tokens.length > 3) { // term, concept
					term = new MappedTerm(tokens[2]);
					if (tokens[3].equals("1"))
						term.setPrimaryConceptCorrect(true);
					else
						term.setPrimaryConceptCorrect(false);
					if(tokens.length > 4)
						term.setPrimaryConcept(toCTNode(tokens[4]));
					senCons.addMappedTerm(term);
				}
			}
			reader.close();
			LOGGER.info("loaded expected concepts from "
					+ confile.getCanonicalPath());
		} catch (Exception e) {
			LOGGER.error("error in loading expected concepts from file; " + e,
					e);
		}
		return file_map;
	}
	
	/**
	 * Uses the second '|'-separated part as the concept id, e.g. "chest pain|X1" looks up "X1".
	 * Input with fewer than two parts, or a lookup that throws, yields null.
	 */
	private CTNode toCTNode(String string) {
		try {
			String[] tokens = StringUtils.split(string, '|');
			if (tokens.length <= 1) {
				return null;
			}
			return ConceptTaxon.getInstance().getConceptNode(tokens[1]);
			
		} catch (Exception e) {
			LOGGER.warn("invalid concept string: " + string);
		}
		return null;
	}


	public static void main(String[] args) {
		String usage = "usage: TextParsingTest -f text-file -d text-directory -o out-directory\n"
				+ "-f   input text file \n"
				+ "-d   directory of input files \n"
				+ "-o   output directory \n";

		try {
			String file = null;
			String indir = null;
			String outdir = null;

			// Each flag consumes the next argument; a flag given last throws, and the catch prints
			// it and exits with status 1.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-f")) {
					file = args[++i];
				} else if (args[i].equals("-d")) {
					indir = args[++i];
				} else if (args[i].equals("-o")) {
					outdir = args[++i];
				}
			}
			if (file == null && indir == null) {
				System.err.println(usage);
				System.exit(1);
			} else {
				TextParsingTest test = new TextParsingTest();
				if (file != null) {
					test.testMapTextFile(file, 1, null, null);
				}
				// Directory mode needs both -d and -o; a file and a directory can both run in one
				// call.
				if (indir != null && outdir != null) {
					test.testMapTextDir(indir, outdir, 1);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Every path ends in System.exit, which also stops any lingering daemon threads.
		System.exit(0);
	}

}
