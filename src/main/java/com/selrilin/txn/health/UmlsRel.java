/*
 * Attaches relations to a caller-supplied map of concepts keyed by CUI, counting each as hierarchy
 * (PAR or CHD) or semantic. createConceptRelations scans the MRREL file of the configured UMLS
 * source directory, loads the related concepts with their semantic types, saves them to one file
 * and writes a seven-column tab-separated relation file. loadRelations reads a file in that same
 * column layout back into the map. Both methods change the shared concept objects in place and add
 * to the same two counters, which are never reset.
 */
package com.selrilin.txn.health;

import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UmlsRel {

	private static final Logger LOGGER = Logger.getLogger(UmlsRel.class);

	private File srcDir;

	private File dataDir;

	/**
	 * Relations are attached only to CUIs present as keys here; the target CUI of a relation is
	 * not required to be in the map.
	 */
	private Map<String, UmlsCon> submap;

	private int hier_rel_count = 0;

	private int sem_rel_count = 0;

	public UmlsRel(Map<String, UmlsCon> submap) {
		srcDir = new File(Config.getConfig("qe-txn").getValue("umls_src_dir"));
		dataDir = new File(Config.getConfig("qe-txn").getValue("umls_data_dir"));

		this.submap = submap;
	}

	public int getHierarchyRelCount() {
		return hier_rel_count;
	}

	public int getSemanticRelCount() {
		return sem_rel_count;
	}

	public void createConceptRelations(File all_rel_file, File relcon_file) {
		try {
			Set<String> related_cuis = new HashSet<String>();
			// On a read failure this throws a RuntimeException, which the catch below logs, so no
			// output file is written.
			processMrRelFile(submap);
			for (UmlsCon con : submap.values()) {
				Map<String, Set<String>> rel_map = con.getRelationMap();
				for (String rela : rel_map.keySet()) {
					Set<String> cuis = rel_map.get(rela);
					// Targets of every relation type are collected, including CUIs that are also
					// keys of submap.
					related_cuis.addAll(cuis);
				}
			}

			UmlsConMap rel_conmap = new UmlsConMap();
			Map<String, UmlsCon> rel_submap = rel_conmap.loadSubConMap(
					related_cuis, false);
			UmlsSty umls_stys = new UmlsSty();
			umls_stys.loadSty(rel_submap);
			rel_conmap.saveSubConMap(rel_submap, relcon_file);

			LOGGER.debug("writing concept relations: "
					+ all_rel_file.getCanonicalPath());
			BufferedWriter rel_writer = new BufferedWriter(new FileWriter(
					all_rel_file));
			for (String cui : submap.keySet()) {
				UmlsCon con = submap.get(cui);
				String name = con.getPreferredName();
				Set<String> stys = con.getStys();
				boolean disease_con = false;

				Map<String, Set<String>> con_rel_map = con.getRelationMap();
				for (String rela : con_rel_map.keySet()) {
					Set<String> rel_con_cuis = con_rel_map.get(rela);
					for (String rel_cui : rel_con_cuis) {
						// Related CUIs with no loaded concept record are skipped and not counted.
						UmlsCon rel_con = rel_submap.get(rel_cui);
						if (rel_con != null) {
							String rel_name = rel_con.getPreferredName();
							Set<String> rel_stys = rel_con.getStys();
							// PAR and CHD rows are always written; any other relation is written
							// only when the related concept has at least one semantic type in the
							// configured disease set.
							if (rela.equals("PAR") || rela.equals("CHD")) {
								// Columns are CUI, name, semantic types as a bracketed set,
								// relation, related CUI, related name and its semantic types.
								rel_writer.write(cui + "\t" + name + "\t"
										+ stys + "\t" + rela + "\t" + rel_cui
										+ "\t" + rel_name + "\t" + rel_stys
										+ "\n");
								hier_rel_count++;
							} else if (!disease_con
									&& UmlsSty.isDisease(rel_stys)) {
								rel_writer.write(cui + "\t" + name + "\t"
										+ stys + "\t" + rela + "\t" + rel_cui
										+ "\t" + rel_name + "\t" + rel_stys
										+ "\n");
								sem_rel_count++;
							}
						}
					}
				}
			}
			rel_writer.close();
			LOGGER.debug("hierarchy relations=" + hier_rel_count
					+ " semantic relations=" + sem_rel_count);
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}

	public void loadRelations(File rel_file) {
		try {
			LOGGER.debug("loading concept relations: "
					+ rel_file.getCanonicalPath());
			BufferedReader reader = new BufferedReader(
					new FileReader(rel_file));
			int rec_count = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				String[] tokens = Umls.PTN_TAB.split(line);
				rec_count++;
				if (rec_count % 10000 == 0) {
					LOGGER.debug("record=" + rec_count + " mem(kb)="
							+ Runtime.getRuntime().freeMemory() / 1000L);
				}
				// C0000732 Acinomycin is associated_finding_of C0424524
				// Peritoneal exudate
				if (tokens.length > 6) {
					String cui1 = tokens[0].trim();
					String rela = tokens[3].trim();
					String cui2 = tokens[4].trim();
					if (submap.containsKey(cui1)) {
						UmlsConBase con = submap.get(cui1);
						// A relation already present on the concept is skipped, so reloading the
						// same file adds and counts nothing twice.
						if (con.hasRelationConcept(rela, cui2))
							continue;
						con.addRelationConcept(rela, cui2);
						if (rela.equals("PAR") || rela.equals("CHD"))
							hier_rel_count++;
						else
							sem_rel_count++;
					}
				}
			}
			reader.close();
			LOGGER.debug("hierarchy relations=" + hier_rel_count
					+ " semantic rels=" + sem_rel_count + " free mem(kb)="
					+ Runtime.getRuntime().freeMemory() / 1000L);
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}

	private void processMrRelFile(Map<String, UmlsCon> conmap) {
		try {
			// MRREL is pipe-separated; column 0 is the source CUI, column 3 the relation and
			// column 4 the related CUI.
			File file = new File(srcDir, "META/MRREL.RRF");
			LOGGER.debug("reading MRREL file " + file.getCanonicalPath());

			BufferedReader reader = new BufferedReader(new FileReader(file));
			int rec_count = 0;
			int rel_count = 0;
			String line;

			while ((line = reader.readLine()) != null) {
				// C0000005|A0177707|SRC|RO|C0698955|CHEM|SRC_RELA|Properties
				// of|C1274013|CHEM|75757000||USP-RS|
				rec_count++;
				if (rec_count % 1000000 == 0) {
					LOGGER.debug("record=" + rec_count + " rel=" + rel_count
							+ " mem(kb)="
							+ Runtime.getRuntime().freeMemory() / 1000L);
				}
				String[] tokens = Umls.PTN_BAR.split(line);
				// Skips rows with an empty CUI, rows relating a concept to itself, and rows whose
				// target is one fixed CUI.
				if (tokens[0].length() == 0 || tokens[4].length() == 0
						|| tokens[0].equals(tokens[4])
						|| tokens[4].equals("C1274013"))
					continue;
				if (conmap.containsKey(tokens[0])) {
					UmlsCon con = conmap.get(tokens[0]);
					con.addRelationConcept(tokens[3].trim(), tokens[4]);
					rel_count++;
				}
			}
			reader.close();
			LOGGER.debug("record=" + rec_count + " rel=" + rel_count
					+ " free mem(kb)=" + Runtime.getRuntime().freeMemory()
					/ 1000L);
		} catch (Exception e) {
			LOGGER.debug(e, e);
			// Unlike the other methods of this class, failures here are rethrown after logging.
			throw new RuntimeException(e);
		}
	}
}
