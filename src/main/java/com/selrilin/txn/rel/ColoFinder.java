/*
 * Drives colocation analysis. It builds two concept selectors from the "qe-txn" configuration,
 * scans corpus XML files to count colocations between them in a ColoMap, optionally adds search
 * counts, and writes per-target colo files plus an overall map file. With context collection on,
 * the scan also writes one context file per corpus subdirectory under the context directory. A
 * later run of assignContext reads the target colo files back, matches each pair against those
 * context files, and writes one file per pair. The constructor must run first, because it sets the
 * corpus, colo, target and context directories that the other methods use.
 */
package com.selrilin.txn.rel;

import com.selrilin.query.QueryEngine;
import com.selrilin.txn.HlTxnMod;
import com.selrilin.txn.TxnUtils;
import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ColoFinder {

	private static final Logger LOGGER = Logger.getLogger(ColoFinder.class);
	private static Pattern PTN_TAB = Pattern.compile("\\t");

	private File corpusDir;
	private File coloDir;
	private File context_dir;
	private File target_dir;

	/**
	 * Reads the corpus and output paths from configuration, then creates the output directory and
	 * its target and context subdirectories when they are missing; mkdir creates only the last
	 * path level.
	 */
	public ColoFinder() {
		String corpus_dir = Config.getConfig("qe-txn").getValue(
				"txn.rel.colo.corpus.dir");
		corpusDir = new File(corpus_dir);
	
		String outdir = Config.getConfig("qe-txn").getValue(
				"txn.rel.colo.dir");
		coloDir = new File(outdir);
		if (!coloDir.exists())
			coloDir.mkdir();
		createOutputDirs();
	}

	private void createOutputDirs() {
		target_dir = new File(coloDir, "target");
		if (!target_dir.exists())
			target_dir.mkdir();
		context_dir = new File(coloDir, "context");
		if (!context_dir.exists())
			context_dir.mkdir();
	}

	/**
	 * The sequence is: pick targets, pick colocates, then either count colocations in the corpus
	 * or reload earlier colo files, optionally add search counts, and rewrite all output. Any
	 * exception ends the run and is only logged.
	 */
	public void colo(boolean corpus, boolean yahoo, boolean context) {
		try {
			ConSelector sel1 = getSelector1();
			if (sel1.isEmpty()) // fall back to the target term file
				sel1 = getSelector1NewTarget();
			// When neither the configured selection nor the target term file yields concepts,
			// nothing is written.
			if (sel1.isEmpty()) {
				LOGGER.warn("no target concept selected!! quit.");
				return;
			}
			ConSelector sel2 = getSelector2();
			// An empty second selector is widened to select everything, so targets are paired with
			// any concept.
			if (sel2.isEmpty())
				sel2.setSelectAll();

			ColoMap colo_map = new ColoMap(coloDir, target_dir);
			// Without -corpus, the counts come from the colo files already in the target
			// directory, which lets a search-only run reuse an earlier corpus scan.
			if (corpus)
				coloSelectedConceptsInCorpus(sel1, sel2, colo_map, context);
			else
				colo_map.loadColoMap();

			if (yahoo) {
				ColoYahoo yahoo_search = new ColoYahoo();
				yahoo_search.colo(sel1.getSelectedIds(), sel2.getSelectedIds(),
						colo_map);
			}
			colo_map.outputMap();

		} catch (Exception e) {
			LOGGER.error(e, e);
		}

	}

	/**
	 * Builds the target selector from whitespace-separated class numbers, domain bytes and
	 * semantic type codes, plus an id file resolved under the colo directory. Each key is
	 * optional. A non-numeric class or domain token throws, and colo logs it and stops.
	 */
	private ConSelector getSelector1() throws Exception {
		ConSelector sel1 = new ConSelector(false);
		//setup concept classes
		String id1_classes = Config.getConfig("qe-txn").getValue(
				"colo_id1_classs");
		if (id1_classes != null) {
			String[] id1_class_array = id1_classes.split("\\s+");
			for (String clx : id1_class_array) {
				sel1.addSelectedClass(Integer.parseInt(clx));
			}
		}
		//setup concept domains
		String id1_domains = Config.getConfig("qe-txn").getValue(
				"colo_id1_domains");
		if (id1_domains != null) {
			String[] id1_domain_array = id1_domains.split("\\s+");
			for (String dom : id1_domain_array) {
				sel1.addSelectedDomain(Byte.parseByte(dom));
			}
		}
		//setup semantic types
		String id1_stys = Config.getConfig("qe-txn").getValue("colo_id1_stys");
		if (id1_stys != null) {
			String[] id1_sty_array = id1_stys.split("\\s+");
			for (String sty : id1_sty_array) {
				sel1.addSelectedSty(sty);
			}
		}

		//setup concepts file
		String id1_file = Config.getConfig("qe-txn").getValue("colo_id1_file");
		if (id1_file != null) {
			File file = new File(coloDir, id1_file);
			Set<String> con_ids = TxnUtils.getIdsFromFile(file
					.getCanonicalPath());
			sel1.setSelectedIds(con_ids);
		}
		return sel1;
	}

	/**
	 * Fallback target selector: the concept ids come from the term file, resolved relative to the
	 * colo directory and loaded through HlTxnMod.
	 */
	private ConSelector getSelector1NewTarget() throws Exception {
		ConSelector sel1 = new ConSelector(false);
		String id1_file = Config.getConfig("qe-txn").getValue(
				"colo_target_term_file");
		if (id1_file != null) {
			File file = new File(coloDir, id1_file);
			//read out concepts
			HlTxnMod newtxn = new HlTxnMod();
			newtxn.loadConcepts(file);
			Set<String> newtargets = newtxn.getConceptIds();
			sel1.setSelectedIds(newtargets);
		}
		return sel1;
	}

	/**
	 * Set up the same way as the target selector, except that the ids come from a database query
	 * instead of a file.
	 */
	private ConSelector getSelector2() {
		ConSelector sel2 = new ConSelector(false);
		//setup concept classes
		String id2_classes = Config.getConfig("qe-txn").getValue(
				"colo_id2_classs");
		if (id2_classes != null) {
			String[] id2_class_array = id2_classes.split("\\s+");
			for (String clx : id2_class_array) {
				sel2.addSelectedClass(Integer.parseInt(clx));
			}
		}
		//setup concept domains
		String id2_domains = Config.getConfig("qe-txn").getValue(
				"colo_id2_domains");
		if (id2_domains != null) {
			String[] id2_domain_array = id2_domains.split("\\s+");
			for (String dom : id2_domain_array) {
				sel2.addSelectedDomain(Byte.parseByte(dom));
			}
		}
		//setup semantic types
		String id2_stys = Config.getConfig("qe-txn").getValue("colo_id2_stys");
		if (id2_stys != null) {
			String[] id2_sty_array = id2_stys.split("\\s+");
			for (String sty : id2_sty_array) {
				sel2.addSelectedSty(sty);
			}
		}
		//the db query of concepts
		String id2_sql = Config.getConfig("qe-txn").getValue("colo_id2_sql");
		if (id2_sql != null) {
			Set<String> con_ids = TxnUtils.getIdsFromDb(id2_sql);
			sel2.setSelectedIds(con_ids);
		}

		return sel2;
	}

	/**
	 * scan the corpus subdirectories and collect colocations of the selected concepts
	 */
	public void coloSelectedConceptsInCorpus(ConSelector sel1,
			ConSelector sel2, ColoMap colo_map, boolean context) {
		try {
			// One ConceptColocation shares both selectors and the map, so the counts from every
			// file accumulate in colo_map.
			ConceptColocation colo = new ConceptColocation(sel1, sel2, colo_map);
			
			Map<String, BufferedWriter> contextWriterMap = new HashMap<String, BufferedWriter>();
			// now scan the corpus
			LinkedList<File> dir_list = new LinkedList<File>();
			//collect existing subdirs
			String corpus_subdirs = Config.getConfig("qe-txn").getValue(
					"txn.rel.colo.corpus.subdirs");
			// The subdirectory key must be set: split on a null value throws, the outer catch logs
			// it, and no file is scanned.
			String[] subdirs = corpus_subdirs.split("\\s+");
			for (String subdir : subdirs) {
				File dir = new File(corpusDir, subdir.trim());
				// Missing subdirectories are skipped and get no context writer.
				if (dir.exists()) {
					dir_list.add(dir);

					if (context) {
						// With context on, one file per subdirectory is created under the context
						// directory, named after the subdirectory and truncated if it exists. That
						// file name later becomes the source label in assignContextForTarget.
						BufferedWriter wr = new BufferedWriter(new FileWriter(
								new File(context_dir, subdir)));
						contextWriterMap.put(subdir, wr);
					}
				}
			}

			// scan all subdirectories
			while (!dir_list.isEmpty()) {
				// The try wraps one directory, so a failure in one file abandons the rest of that
				// directory but the walk goes on.
				try {
					File dir = dir_list.poll();
					LOGGER.debug(dir.getAbsolutePath());
					if (!dir.isDirectory())
						continue;

					File[] files = dir.listFiles();
					for (File file : files) {
						// Any name ending in xml counts, with no dot required. The writer is
						// picked from the directory path, so files in nested directories still
						// write to their top subdirectory's context file; the writer is null when
						// context is off.
						if (file.isFile() && file.getName().endsWith("xml")) {
							BufferedWriter context_writer = findContextWriter(
									contextWriterMap, dir.getCanonicalPath());
							colo.coloConceptsFile(file, context_writer);
						} else if (file.isDirectory()) {
							dir_list.add(file);
						}
					}

				} catch (Exception e) {
					LOGGER.error(e, e);
				}
			}// end of while

			// close context writers
			for (BufferedWriter wr : contextWriterMap.values()) {
				wr.close();
			}

		} catch (Exception e) {
			LOGGER.error(e, e);
		}

	}

	/**
	 * Returns the writer whose subdirectory name occurs in the path after its first character; for
	 * example, key news matches /data/corpus/news/2001. Returns null when nothing matches or the
	 * map is empty. When several keys match, the winner depends on HashMap iteration order.
	 */
	private BufferedWriter findContextWriter(
			Map<String, BufferedWriter> contextWriterMap, String dirpath) {
		for (String content_name : contextWriterMap.keySet()) {
			if (dirpath.indexOf(content_name) > 0)
				return contextWriterMap.get(content_name);
		}
		return null;
	}

	/**
	 * Second phase, run on its own: for each <id1>-colo.txt in the target directory, it gathers
	 * the pairs, attaches contexts from every context source file, and writes them under
	 * target/<id1>/context.
	 */
	public void assignContext() {
		File[] colo_files = target_dir.listFiles();
		for (File colo_file : colo_files) {
			if (colo_file.getName().endsWith("-colo.txt")) {
				String id1 = colo_file.getName().replace("-colo.txt", "");
				File dir = new File(target_dir, id1);
				Map<String, ColoContext> colo_ctx_map = new LinkedHashMap<String, ColoContext>();
				try {
					BufferedReader reader = new BufferedReader(new FileReader(
							colo_file));
					String line;
					while ((line = reader.readLine()) != null) {
						// Header lines start with #, and data lines need more than seven tab
						// fields; the colo lines ColoMap writes have ten. When an id1-id2 pair
						// repeats, the map keeps only the last line for it.
						if (line.startsWith("#"))
							continue;
						//read out all colo pairs
						String[] tokens = line.split("\\t");
						if (tokens.length > 7) {
							String pair = tokens[0] + "-" + tokens[1];
							ColoContext cc = new ColoContext(line);
							colo_ctx_map.put(pair, cc);
						}
					}
					reader.close();
				} catch (Exception e) {
					LOGGER.error(e, e);
				}

				// now have all colo_pairs for target-id
				// put context!
				int ctx_count = 0;
				// For an empty map the context files are not read at all, and the output step then
				// writes no files.
				if (colo_ctx_map.size() > 0) //check all context files for all colo pairs
					ctx_count = assignContextForTarget(colo_ctx_map);

				LOGGER.info(id1 + ": colo=" + colo_ctx_map.size()
						+ " contexts=" + ctx_count);
				// output assigned context
				File id1_ctx_dir = new File(dir, "context");
				if (!id1_ctx_dir.exists())
					id1_ctx_dir.mkdirs();
				outputContextForTarget(colo_ctx_map, id1_ctx_dir);
			}
		}
	}

	/**
	 * Reads every file in the context directory, using its file name as the source label, and adds
	 * the third tab field of each line whose first two fields form a known pair. The returned
	 * count is of matching lines, so a duplicate context counts again even though the set stores
	 * it once.
	 */
	private int assignContextForTarget(Map<String, ColoContext> colo_ctx_map) {
		int count = 0;
		File[] context_src_files = context_dir.listFiles();
		for (File file : context_src_files) {
			String source = file.getName();
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] tokens = PTN_TAB.split(line);
					if (tokens.length > 2) { //id1 \t id2 \t context
						String pair = tokens[0]+"-"+tokens[1];
						ColoContext cc = colo_ctx_map.get(pair);
						if (cc != null) {
							cc.addContext(source, tokens[2]);
							count++;
						}
					}
				}
				reader.close();
			} catch (Exception e) {
				LOGGER.error(e,e);
			}			
		}
		return count;
	}

	/**
	 * Writes one <id1>-<id2>-ctx.txt per pair, even when the pair has no contexts. Each file holds
	 * a #colo header repeating the colo line, then source-tab-context lines with sources in sorted
	 * order; order within one source follows the HashSet. A failing pair is logged and the rest
	 * are still written.
	 */
	private void outputContextForTarget(
			Map<String, ColoContext> colo_ctx_map, File dir) {
		for (String pair: colo_ctx_map.keySet()) {
			try {
				File file = new File(dir, pair+"-ctx.txt");
				BufferedWriter writer  = new BufferedWriter(new FileWriter(file));
				ColoContext cc = colo_ctx_map.get(pair);
				writer.write("#colo: "+cc.getColoLine()+"\n");
				
				Map<String, Set<String>> context_map = cc.getContextMap();
				List<String> sources = new ArrayList<String>(context_map.keySet());
				Collections.sort(sources);
				for (String source: sources) {
					Set<String> contexts = context_map.get(source);
					for (String context: contexts) {
						writer.write(source + "\t"+context+"\n");
					}
				}
				writer.close();
			} catch (Exception e) {
				LOGGER.error(e,e);
			}
		}

	}

	/**
	 * Flags combine: -corpus or -yahoo runs colo, and there -context only adds context writing
	 * during the scan; -context alone runs assignContext. Unknown arguments print the usage and
	 * are otherwise ignored, and with no flag only the directories are created.
	 */
	public static void main(String[] args) {
		String usage = "usage: ColoFinder [-corpus -yahoo -context]  \n"
				+ " -corpus    do colo analysis on corpus \n"
				+ " -yahoo     do yahoo search \n"
				+ " -context   assign context for colocation \n";
		try {
			boolean corpus = false;
			boolean yahoo = false;
			boolean context = false;
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-corpus")) {
					corpus = true;
				} else if (args[i].equals("-yahoo")) {
					yahoo = true;
				} else if (args[i].equals("-context")) {
					context = true;
				} else {
					System.err.println(usage);
				}
			}

			ColoFinder finder = new ColoFinder();

			if (corpus || yahoo) {
				QueryEngine.getQueryService();
				finder.colo(corpus, yahoo, context);
			} else {
				if (context) {
					finder.createOutputDirs();
					finder.assignContext();
				}
			}
		} catch (Exception e) {
			LOGGER.error(e, e);
			System.err.println(usage);
		}
	}

}
