/*
 * Loads the correction lists once, on the first getInstance() call, then applies them to maps
 * owned by other code. init() reads the concept file into con_map and negcon_map, where a null
 * value marks an id to delete. It then builds the linker analyzer that loadSynonyms() needs to
 * normalize each synonym into per-id add and delete sets. The fix methods change the caller's maps
 * in place. Nothing is loaded unless both files exist, and a load error keeps whatever was read
 * before it.
 */
package com.selrilin.query.kb;

import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class supports fixing taxonomy (concepts and synonyms) errors using files.
 * Text files are read and processed to obtain details of errors to be fixed.  
 * In particular, it reads the files as specified by config params tx_concept_mod_file
 * and tx_synonym_mod_file under the kb_dir folder.
 *
 */
public class TaxonomyMod {
	private static final Logger LOGGER = Logger.getLogger(TaxonomyMod.class);

	/**
	 * Ids from tax id 1 lines. A null value means fixTaxon removes the id; a node means the id is
	 * added or replaced.
	 */
	private Map<String, CTNode> con_map = new HashMap<String, CTNode>();
	private Map<String, CTNode> negcon_map = new HashMap<String, CTNode>();

	private ConceptAnalyzer linkerAnalyzer;
	/**
	 * Maps a concept id to its normalized synonyms, one set per id and action. A later line for
	 * the same id and action replaces the earlier set.
	 */
	private Map<String, Set<String>> linker_syns_to_add = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> linker_syns_to_del = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> linker_negsyns_to_add = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> linker_negsyns_to_del = new HashMap<String, Set<String>>();

	private static TaxonomyMod _instance;

	protected TaxonomyMod() {
	}

	protected void init() {
		try {
			Config config = Config.getConfig("qe");
			File kbdir = new File(config.getValue("kb_dir"));
			File con_file = new File(kbdir, config.getValue("tx_concept_mod_file"));
			File syn_file = new File(kbdir, config.getValue("tx_synonym_mod_file"));

			// The analyzer must exist before loadSynonyms runs, because every synonym is
			// normalized through it. If only one file is present, nothing is loaded and a warning
			// is logged.
			if (con_file.exists() && syn_file.exists()) {
				loadConcepts(con_file);
				linkerAnalyzer = AnalyzerHelper.createLinkerConceptAnalyzer();
				loadSynonyms(syn_file);
			} else if (con_file.exists() || syn_file.exists()) {
				LOGGER.warn("Both files must exist: " + con_file.getAbsolutePath() 
						+ ", " + syn_file.getAbsolutePath());
			}
		} catch (Exception e) {
			LOGGER.error("failed to init taxonomy modification from files " + e,e);
		}
	}

	public static TaxonomyMod getInstance() {
		if (_instance == null) {
			_instance = new TaxonomyMod();
			_instance.init();
		}
		return _instance;
	}

	public Map<String, CTNode> getConceptMap() {
		return con_map;
	}
	public Map<String, CTNode> getNegativeConceptMap() {
		return negcon_map;
	}
	public Map<String, Set<String>> getSynonymsToAdd() {
		return linker_syns_to_add;
	}
	public void fixTaxon(Map<String, CTNode> tax) {
		for (String id : con_map.keySet()) {
			CTNode node = con_map.get(id);
			// Example: a del line for id 123 stores null, so 123 leaves tax. An add line stores a
			// new node, which overwrites any node tax already holds for 123.
			if (node==null) {
				if (tax.containsKey(id))
					tax.remove(id);
			}
			else
				tax.put(id, node);
		}
	}
	public void fixNegativeTaxon(Map<String, CTNode> tax) {
		for (String id : negcon_map.keySet()) {
			CTNode node = negcon_map.get(id);
			if (node==null) {
				if (tax.containsKey(id))
					tax.remove(id);
			}
			else
				tax.put(id, node);
		}
	}
	/**
	 * Additions run before removals, so a synonym in both lists ends up gone. A removal drops only
	 * the id that listed it, and drops the synonym key once no ids remain.
	 */
	public void fixSynonymMap(Map<String, List<String>> synmap) {
		//add
		for (String id : linker_syns_to_add.keySet()) {
			for (String syn : linker_syns_to_add.get(id)) {
				// Appends with no duplicate check, so an id already listed for the synonym appears
				// twice; removeSynonymIds drops every copy.
				if (synmap.containsKey(syn)) {
					synmap.get(syn).add(id);
				} else {
					List<String> idlist = new ArrayList<String>();
					idlist.add(id);
					synmap.put(syn, idlist);
				}
			}
		}
		//remove
		removeSynonymIds(synmap, linker_syns_to_del);
	}
	/**
	 * Does for the tax id 3 maps what fixSynonymMap does for tax id 1.
	 */
	public void fixNegativeSynonymMap(Map<String, List<String>> synmap) {
		//add
		for (String id : linker_negsyns_to_add.keySet()) {
			for (String syn : linker_negsyns_to_add.get(id)) {
				if (synmap.containsKey(syn)) {
					synmap.get(syn).add(id);
				} else {
					List<String> idlist = new ArrayList<String>();
					idlist.add(id);
					synmap.put(syn, idlist);
				}
			}
		}
		//remove
		removeSynonymIds(synmap, linker_negsyns_to_del);
	}

	/** Drops each listed id from its synonyms, and a synonym once no ids remain. */
	private static void removeSynonymIds(Map<String, List<String>> synmap, Map<String, Set<String>> to_del) {
		for (String id : to_del.keySet()) {
			for (String syn : to_del.get(id)) {
				if (synmap.containsKey(syn)) {
					List<String> ids = synmap.get(syn);
					// removeAll with a singleton removes every occurrence of the id, not just the
					// first, unlike List.remove(Object).
					ids.removeAll(Collections.singleton(id));
					if (ids.isEmpty())
						synmap.remove(syn);
				}
			}
		}
	}

	private void loadConcepts(File file) {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				//ignore empty/comment lines
				if (line.trim().equals("") || line.startsWith("#"))
					continue;
				//each format: 
				//	concept to delete:  del(tab)tax-id(tab)imuid
				//  concept to add:  add(tab)tax-id(tab)imuid(tab)canonical-form-name
				String tokens[] = StringUtils.split(line, '\t');
				// StringUtils.split merges adjacent tabs and drops empty fields, so an empty
				// column shifts the rest and fails the field-count check. Lines with an unknown
				// action, a wrong field count or a tax id other than 1 or 3 are skipped silently.
				String act = tokens[0].trim();
				if ("del".equals(act) && tokens.length==3) {
					String tax_id = tokens[1].trim();
					String con_id = tokens[2].trim();
					if (tax_id.equals("1"))
						con_map.put(con_id, null);
					else if (tax_id.equals("3"))
						negcon_map.put(con_id, null);
				} else if ("add".equals(act) && tokens.length==4) {
					String tax_id = tokens[1].trim();
					String con_id = tokens[2].trim();
					String cfn = tokens[3].trim();
					CTNode con = new CTNode(con_id);
					// The one name serves as both CFN and MN of the new node; negative concepts
					// also get class id 28.
					con.setCFN(cfn);
					con.setMN(cfn);
					if (tax_id.equals("1"))
						con_map.put(con_id, con);
					else if (tax_id.equals("3")) {
						con.setClassId(28);
						negcon_map.put(con_id, con);
					}
				}							
			} 	
			reader.close();
			LOGGER.info("loaded concept fix from " + file.getCanonicalPath() + ":"
					+ " concept=" + con_map.size()
					+ " negative concept=" + negcon_map.size());
		} catch (Exception e) {
			LOGGER.error("error in loading concept modification file; " + e,e);
		}
	}	

	private void loadSynonyms(File file) {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				//ignore empty/comment lines
				if (line.trim().equals("") || line.startsWith("#"))
					continue;
				//each format: act(tab)tax-id(tab)imuid(tab)synonym-forms(delimited by comma)
				String tokens[] = StringUtils.split(line, '\t');
				// Lines without exactly four fields are skipped. The synonym field is then split
				// on commas, and StringUtils.split drops empty pieces, such as the one after a
				// trailing comma.
				if (tokens.length!=4)
					continue;
				String act = tokens[0].trim();
				String tax_id = tokens[1].trim();
				String con_id = tokens[2].trim();
				String syns[] = StringUtils.split(tokens[3].trim(), ',');
				Set synset = new HashSet();
				for (String syn : syns) {
					// The sets hold the analyzer's normalized forms, not the file text; forms that
					// normalize the same collapse into one set entry.
					String norm_syn = linkerAnalyzer.normalizeString(syn);
					synset.add(norm_syn);
				}
				// An act other than add or del, or a tax id other than 1 or 3, leaves the line
				// unused.
				if (tax_id.equals("1")) {
					if ("add".equals(act))
						linker_syns_to_add.put(con_id,synset);
					else if ("del".equals(act))
						linker_syns_to_del.put(con_id,synset);
				} else if (tax_id.equals("3")) {
					if ("add".equals(act))
						linker_negsyns_to_add.put(con_id,synset);
					else if ("del".equals(act))
						linker_negsyns_to_del.put(con_id,synset);
				}
			} 	
			reader.close();
			LOGGER.info("loaded synonym fix from " + file.getCanonicalPath());
		} catch (Exception e) {
			LOGGER.error("error in loading synonym modification file; " + e,e);
		}
	}

	public static void main(String[] args) {
		getInstance();
	}

}
