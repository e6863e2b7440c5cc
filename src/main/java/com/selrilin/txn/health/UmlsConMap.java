/*
 * Builds a tab-separated concept file from the MRCONSO source and reads it back.
 * recreateCompleteMap streams the source once and keeps English rows whose normalized term is
 * short. It writes one line per CUI with the preferred name and synonyms. The load methods read
 * that file, whole or for chosen CUIs, into UmlsConBase or UmlsCon maps. Only loadSubConMap stores
 * its result in subConMap, which the getters read, so they return empty or null until it has run.
 */
package com.selrilin.txn.health;

import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UmlsConMap {

	private static final Logger LOGGER = Logger.getLogger(UmlsConMap.class);

	private File srcDir;
	private static final String MRCONSO = "META/MRCONSO.RRF";
	private File mrconso_file;

	private File dataDir; 
	private File conFile;

	/**
	 * Limits for normalized terms: at most 30 characters and at most 7 whitespace-separated
	 * tokens.
	 */
	private int max_len = 30;
	private int max_token = 7;
	private ConceptAnalyzer analyzer;
	/**
	 * Set only by loadSubConMap, and the lookup getters read from it.
	 */
	private Map<String,UmlsCon> subConMap;

	public UmlsConMap() {
		this.subConMap = new HashMap<String,UmlsCon>();
		this.srcDir = new File(Config.getConfig("qe-txn").getValue("umls_src_dir"));
		this.dataDir = new File(Config.getConfig("qe-txn").getValue("umls_data_dir"));
		this.mrconso_file = new File(srcDir,MRCONSO);
		String con_f = Config.getConfig("qe-txn").getValue("umls_concept_file");
		this.conFile = new File(dataDir,con_f);
		this.analyzer = AnalyzerHelper.createQueryConceptAnalyzer();
	}

	public void recreateCompleteMap() {
		processMrConsoFile(mrconso_file, conFile);
	}

	public Map<String,UmlsConBase> loadCompleteBaseMap() {
		Map<String,UmlsConBase> baseMap = loadBaseMap(conFile,null);
		return baseMap;
	}

	public Map<String,UmlsConBase> loadSubBaseMap(Set<String> selected_cuis) {
		Map<String,UmlsConBase> baseMap = loadBaseMap(conFile,selected_cuis);
		return baseMap;
	}

	public Map<String,UmlsCon> loadSubConMap(Set<String> selected_cuis, boolean syn) {
		subConMap = loadConMap(conFile,selected_cuis,syn);
		return subConMap;
	}

	public Map<String,UmlsConBase> getSubConceptBaseMap() {
		// Builds a fresh map on each call, but each base shares its relation map with its source
		// concept.
		Map<String,UmlsConBase> cmap = new HashMap<String,UmlsConBase>(); 
		for (UmlsCon con : subConMap.values()) {
			UmlsConBase base = con.toUmlsConBase();
			cmap.put(con.getCUI(),base);
		}
		return cmap;
	}

	public Map<String,UmlsCon> getSubConceptMap() {
		return subConMap;
	}

	public UmlsConBase getConceptBase(String cui) {
		UmlsCon con = subConMap.get(cui);
		if (con!=null) {
			return con.toUmlsConBase();
		} else {
			return null;
		}
	}

	public UmlsCon getConcept(String cui) {
		return subConMap.get(cui);
	}

	/**
	 * Streams the source file once and writes one tab-separated line per CUI: CUI, preferred name,
	 * then synonyms. Any exception is logged as an error and rethrown unchecked, and the output file
	 * may be left partly written.
	 */
	private void processMrConsoFile(File src_file, File con_file) {
		try {
			LOGGER.debug("reading MRCONSO file " + src_file.getCanonicalPath());
			LOGGER.debug("wrting concept file " + con_file.getCanonicalPath());
			BufferedReader reader = new BufferedReader(new FileReader(src_file));
			BufferedWriter mapwriter = new BufferedWriter(new FileWriter(con_file)); //no per concept relational map
			String line;

			int rec_count=0;
			int con_count=0;
			int syn_count=0;		
			int skip_count=0;

			UmlsCon cur_con = new UmlsCon();
			while ((line = reader.readLine()) != null) {
				String tokens[] = Umls.PTN_BAR.split(line);
				rec_count++;
				if (rec_count % 100000 == 0)
					LOGGER.debug("atom=" + rec_count + " concept=" + con_count + " syns=" + syn_count + " skip=" + skip_count + " mem(kb)=" + Runtime.getRuntime().freeMemory()/1000);
				String cui = tokens[0];
				String term = tokens[14].trim();

				//check language and the "N" flag in field 16
				if (tokens.length<17 || ! tokens[1].equals("ENG") || ! tokens[16].equals("N")) {
					skip_count++;
					continue;
				}
				//check size
				String norm_term = analyzer.normalizeString(analyzer.prefilter(term));
				int norm_tokens = Umls.PTN_SPACES.split(norm_term).length;
				if (norm_term.length() == 0 || norm_term.length() > max_len || norm_tokens > max_token) {
					skip_count++;
					continue;
				}

				// Rows are grouped only while the CUI matches the previous kept row. The first
				// kept row of a run gives the preferred name, and the rest become synonyms. If a
				// CUI's rows are not next to each other, that CUI gets more than one output line.
				if (cui.equals(cur_con.getCUI())) {
					cur_con.addSynonomy(term);
					// Counts every merged row, including any that addSynonomy rejects as repeats.
					syn_count++;
				} else {
					// The starting placeholder has a null CUI, so nothing is written for it. Each
					// earlier concept is written out when a new CUI appears.
					if (cur_con.getCUI()!=null) {
						mapwriter.write(toConceptLine(cur_con) + "\n");
					}

					cur_con = new UmlsCon(cui);
					cur_con.setPreferredName(term);
					con_count++;
				}

			}
			// No later CUI arrives to write out the final concept, so it is written here.
			if (cur_con.getCUI()!=null) { //last one
				mapwriter.write(toConceptLine(cur_con) + "\n");
			}

			mapwriter.close();
			reader.close();
			LOGGER.info("atom=" + rec_count + " concept=" + con_count + " syns=" + syn_count + " skip=" + skip_count + " free mem(kb)=" + Runtime.getRuntime().freeMemory()/1000);	
		} catch(Exception e) {
			LOGGER.error(e, e);
			throw new RuntimeException(e);
		}
	}

	private String toConceptLine(UmlsCon con) {
		// For example, CUI C1 named "heart attack" with synonym "MI" becomes "C1\theart
		// attack\tMI". Synonym order follows the hash set.
		StringBuffer line = new StringBuffer();
		line.append(con.getCUI() + "\t" + con.getPreferredName());
		Set<String> syns = con.getSynonyms();
		for (String syn : syns) {
			line.append("\t" + syn);
		}
		return line.toString();
	}


	/**
	 * Uses the same line format as the concept file, so loadConMap can read the result back.
	 */
	public void saveSubConMap(Map<String,UmlsCon> map, File file) {
	try {
			LOGGER.debug("writing concepts: " + map.size() + " " + file.getCanonicalPath());
			BufferedWriter mapwriter = new BufferedWriter(new FileWriter(file));
			for (String cui : map.keySet()) {
				UmlsCon con = map.get(cui);
				mapwriter.write(toConceptLine(con) + "\n");
			}
			mapwriter.close();
		} catch(Exception e) {
			LOGGER.error(e, e);
		}
	}

	public static Map<String,UmlsCon> loadConMap(File file, Set<String> selected_cuis, boolean load_syn) {
		Map<String,UmlsCon> map = new HashMap<String,UmlsCon>();
		try {
			LOGGER.debug("loading concepts " + file.getCanonicalPath());
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			int rec_count = 0;
			int syn_count = 0;
			while ((line = reader.readLine()) != null) {
				rec_count++;
				if (rec_count % 100000 == 0)
					LOGGER.debug("record=" + rec_count + " concept=" + map.size() +  " syn=" + syn_count + " free mem(kb)=" + Runtime.getRuntime().freeMemory()/1000);
				String[] tokens = Umls.PTN_TAB.split(line);
				// Each line needs a CUI and a name, and a null selection accepts every CUI. When a
				// CUI appears on several lines, only the last line's concept is kept.
				if (tokens.length>1 && (selected_cuis==null || selected_cuis.contains(tokens[0]))) {
					UmlsCon con = new UmlsCon(tokens[0]);
					con.setPreferredName(tokens[1]);
					map.put(tokens[0],con);
					if (load_syn) {
						// Index 1 is the preferred name, which addSynonomy rejects as equal to the
						// name, so only columns 2 onward become synonyms.
						for (int i=1; i<tokens.length; i++) {
							if (con.addSynonomy(tokens[i]))
								syn_count++;
						}
					}
				}
			}
			reader.close();
			LOGGER.info("record=" + rec_count + " concept=" + map.size() + " syn=" + syn_count + " free mem(kb)=" + Runtime.getRuntime().freeMemory()/1000);
		} catch(Exception e) {
			LOGGER.error(e, e);
		}
		return map;
	}
	private Map<String,UmlsConBase> loadBaseMap(File file, Set<String> selected_cuis) {
		Map<String,UmlsConBase> map = new HashMap<String,UmlsConBase>();
		try {
			LOGGER.debug("loading concepts " + file.getCanonicalPath());
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			int rec_count = 0;
			// Counts accepted lines, so it can exceed the map size when a CUI repeats.
			int con_count = 0;
			while ((line = reader.readLine()) != null) {
				rec_count++;
				if (rec_count % 100000 == 0)
					LOGGER.debug("record=" + rec_count + " concept=" + map.size() + " mem(kb)=" + Runtime.getRuntime().freeMemory()/1000);
				String[] tokens = Umls.PTN_TAB.split(line);
				if (tokens.length>1 && (selected_cuis==null || selected_cuis.contains(tokens[0]))) {
					UmlsConBase con = new UmlsConBase(tokens[0]);
					con.setPreferredName(tokens[1]);
					map.put(tokens[0],con);
					con_count++;
				}
			}
			reader.close();
			LOGGER.info("record=" + rec_count + " concept=" + con_count + " free mem(kb)=" + Runtime.getRuntime().freeMemory()/1000);
		} catch(Exception e) {
			LOGGER.error(e, e);
		}
		return map;
	}


	private void saveSynonyms(Map<String,UmlsCon> map, File file) {
		try {
			LOGGER.debug("writing concept synonym: " + map.size() + " " + file.getCanonicalPath());
			BufferedWriter mapwriter = new BufferedWriter(new FileWriter(file));
			// Each line holds the CUI followed by its synonyms, without the preferred name.
			for (String cui : map.keySet()) {
				StringBuffer line = new StringBuffer();
				UmlsCon con = map.get(cui);
				line.append(con.getCUI());
				Set<String> syns = con.getSynonyms();
				for (String syn : syns) {
					line.append("\t" + syn);
				}
				mapwriter.write(line + "\n");
			}
			mapwriter.close();
		} catch(Exception e) {
			LOGGER.error(e, e);
		}
	}

	private int loadSynonyms(Map<String,UmlsCon> map, File file) {
		int syn_count = 0;
		try {
			LOGGER.debug("loading concept synonyms " + file.getCanonicalPath());
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			int rec_count = 0;
			while ((line = reader.readLine()) != null) {
				rec_count++;
				if (rec_count % 100000 == 0)
					LOGGER.debug("record=" + rec_count + " concept=" + map.size() + " syns=" + syn_count + " mem(kb)=" + Runtime.getRuntime().freeMemory()/1000);
				String[] tokens = Umls.PTN_TAB.split(line);
				// Only CUIs already in the map receive synonyms, and unknown CUIs are skipped.
				// Failures are logged at debug level, and the count so far is returned.
				if (tokens.length>0) {
					UmlsCon con = map.get(tokens[0]);
					if (con != null) { 
						for (int i=1; i<tokens.length; i++) {
							if (con.addSynonomy(tokens[i]))
								syn_count++;
						}
					}
				}
			}
			reader.close();
			LOGGER.info("record=" + rec_count + " concept=" + map.size() + " syns=" + syn_count + " free mem(kb)=" + Runtime.getRuntime().freeMemory()/1000);
		} catch(Exception e) {
			LOGGER.debug(e, e);
		}
		return syn_count;
	}
}
