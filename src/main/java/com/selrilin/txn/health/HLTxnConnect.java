/*
 * Exports a UMLS domain's concepts as plain-text files in an "export" folder under the domain
 * directory. The constructor first loads the domain subtrees, taking the domain concept map, the
 * related-concept map and the top-node ids from it, and only then creates the export folder,
 * because the folder's location comes from the loaded domain. export writes top nodes, concept
 * names, synonyms, semantic types and relations in that order, one pipe-separated record per line.
 * Each writer catches and logs its own exception, so one failed file does not stop the rest.
 * Related concepts that are not in the domain map get name, new-id and semantic-type rows but no
 * synonym or relation rows.
 */
package com.selrilin.txn.health;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * export the concepts of the domain subtrees with their synonyms, semantic types and relations
 *
 */
public class HLTxnConnect {
	private static final Logger LOGGER = Logger.getLogger(HLTxnConnect.class);

	private UmlsDomain domain;
	/**
	 * These initial maps and the list are replaced by the domain's own objects in load.
	 */
	private Map<String, UmlsCon> conMap = new HashMap<String, UmlsCon>();
	private Map<String, UmlsCon> relConMap = new HashMap<String, UmlsCon>();
	private List<String> topNodeIds = new ArrayList<String>();
	
	private File exportDir;
	private File topFile;
	private File conFile;
	private File newConFile;
	private File synFile;
	private File relFile;
	private File styFile;
		
	public HLTxnConnect() {
		load();
		
        exportDir = new File(domain.getDomainDir(), "export");
        // mkdir creates only the last folder, so the domain directory must already exist.
        if (!exportDir.exists()) exportDir.mkdir();
        
        topFile = new File(exportDir, "top-nodes.txt");
        conFile = new File(exportDir, "con-id-names.txt");
        newConFile = new File(exportDir, "new-con-ids.txt");
        synFile = new File(exportDir, "con-synonyms.txt");
        relFile = new File(exportDir, "con-relations.txt");
        styFile = new File(exportDir, "con-stys.txt");
	}
	
	private void load() {
		domain = new UmlsDomain();
		domain.loadSubtrees(true);
		
		conMap = domain.getDomainMap();
		relConMap = domain.getDomainRelatedMap();
		topNodeIds = domain.getTopNodeIds();	
	}
	
	public void export() {
		// append is false, so an earlier top-node file is overwritten rather than extended.
		writeIdFile(topNodeIds, topFile, false);
		writeConceptFile(conFile, newConFile);
		writeSynonymFile(synFile);
		writeStyFile(styFile);
		writeRelationFile(relFile);
	}
	
	/**
	 * Writes one id per line; with append true the ids are added after the file's existing
	 * contents.
	 */
	public void writeIdFile(List<String> id_list, File file, boolean append) {
		try {
			LOGGER.debug("writing ids: " + id_list.size() + " " + file.getCanonicalPath());
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, append));
			for (String id : id_list) {
				writer.write(id + "\n");
			}
			writer.close();
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	/**
	 * Writes "id|preferred name" for every domain concept and then for every related concept not
	 * already written, and lists in the second file the ids of those flagged as new. Example:
	 * domain {A, B} and related {B, C} give name rows A, B, C, so count is 3, with B taken from
	 * the domain map.
	 */
	public void writeConceptFile(File confile, File newconfile) {
		try {
			LOGGER.debug("writing concepts: " + confile.getCanonicalPath());
			BufferedWriter writer = new BufferedWriter(new FileWriter(confile));
			BufferedWriter writer_new = new BufferedWriter(new FileWriter(newconfile));
			int count = 0;
			int new_count = 0;
			int new_rel_count = 0;
			for (String id : conMap.keySet()) {
				UmlsCon con = conMap.get(id);
				writer.write(id + "|" + con.getPreferredName() + "\n");
				count++;
				if (con.isNewConcept()) {
					writer_new.write(id + "\n"); 
					new_count++;
				}
			}
			for (String id : relConMap.keySet()) {
				// Skips related concepts that are also domain concepts, so each id appears once in
				// the name file and the new-id file.
				if (conMap.containsKey(id)) continue;
				UmlsCon con = relConMap.get(id);
				writer.write(id + "|" + con.getPreferredName() + "\n");
				count++;
				if (con.isNewConcept()) {
					writer_new.write(id + "\n"); 
					new_rel_count++;
				}
			}
			writer.close();
			writer_new.close();
			LOGGER.debug("merged concepts=" + count + " new concepts=" + new_count + " new related concepts=" + new_rel_count);
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	/**
	 * Writes one "id|synonym" row per synonym, for domain concepts only.
	 */
	public void writeSynonymFile(File file) {
		try {
			LOGGER.debug("writing synonyms: " + file.getCanonicalPath());
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			int count = 0;
			for (String id : conMap.keySet()) {
				UmlsCon con = conMap.get(id);
				Set<String> syns = con.getSynonyms();
				for (String syn : syns) {
					writer.write(id + "|" + syn + "\n");
					count++;
				}
			}
			writer.close();
			LOGGER.debug("concepts=" + conMap.size() + " syns=" + count);
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
		
	/**
	 * Writes "id|relation code|target id" rows for domain concepts. "PAR" entries are skipped and
	 * "CHD" entries are written with the fixed code 23, so each parent-child link is written once,
	 * from the parent's side. Any other relation name is converted through Umls.getHlRelNumber.
	 */
	public void writeRelationFile(File file) {
		try {
			LOGGER.debug("writing relations: " + file.getCanonicalPath());
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			int child_count = 0;
			int sem_count = 0;
			for (String id : conMap.keySet()) {
				UmlsCon con = conMap.get(id);
				Map<String, Set<String>> relmap = con.getRelationMap();
				for (String rela : relmap.keySet()) {
					if (rela.equals("PAR")) continue;
					Set<String> rel_ids = relmap.get(rela);
					for (String rel_id : rel_ids) {
						if (rela.equals("CHD")) {
							writer.write(id + "|" + 23 + "|" + rel_id + "\n");
							child_count++;
						} else {
							String rel_num = Umls.getHlRelNumber(rela);
							writer.write(id + "|" + rel_num + "|" + rel_id + "\n");
							sem_count++;
						}
					}
				}
			}
			writer.close();
			LOGGER.debug("concepts=" + conMap.size() + " child relations=" + child_count + " semantic relations=" + sem_count);
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	/**
	 * Writes one "id|semantic type" row per type, first for domain concepts and then for related
	 * concepts not in the domain map.
	 */
	public void writeStyFile(File file) {
		try {
			LOGGER.debug("writing stys: " + file.getCanonicalPath());
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			int count = 0;
			for (String id : conMap.keySet()) {
				UmlsCon con = conMap.get(id);
				Set<String> stys = con.getStys();
				for (String sty : stys) {
					writer.write(id + "|" + sty + "\n");
					count++;
				}
			}
			for (String id : relConMap.keySet()) {
				if (conMap.containsKey(id)) continue;
				UmlsCon con = relConMap.get(id);
				Set<String> stys = con.getStys();
				for (String sty : stys) {
					writer.write(id + "|" + sty + "\n");
					count++;
				}
			}
			writer.close();
			LOGGER.debug("stys=" + count);
		} catch (Exception e) {
			LOGGER.error(e, e);		
		}
	}
	
	public static void main(String[] args) {
		HLTxnConnect hl = new HLTxnConnect();
		hl.export();
	}
}
