/*
 * Accumulates, per target concept id, a frequency record for each colocated concept id, from
 * corpus counts, search counts, or colo files reloaded from the target directory. Output writes
 * one <id1>-colo.txt per target, enriched with relationship, name, semantic type and class data
 * from ConceptTaxon, and collects a ColoStat per target that outputMap() ranks into the overall
 * map file. All add, load and output methods share the one in-memory map, so loadColoMap discards
 * anything added before it.
 */
package com.selrilin.txn.rel;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.CTRelation;
import com.selrilin.query.kb.ConceptTaxon;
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
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ColoMap {

	private static final Logger LOGGER = Logger.getLogger(ColoMap.class);
	
	/**
	 * Maps each target id to an inner map from colocated id to its ConFreq, with one ConFreq per
	 * colocated id.
	 */
	private Map<String, Map<String, ConFreq>> map = new HashMap<String, Map<String, ConFreq>>();
	
	private File analysisDir;
	private File targetDir;
	private File mapFile;
	
	/**
	 * Pairs are written only when their corpus count is strictly above this value. With the
	 * default of 1, a pair seen once is left out of the colo file but still counted in the total.
	 */
	private int threshold = 1;
	
	public ColoMap(File analysis_dir, File target_dir) {
		this.analysisDir = analysis_dir;
		this.targetDir = target_dir;
		String mapfile = Config.getConfig("qe-txn").getValue(
			"txn.rel.colo.mapfile");
		// The map file name comes from configuration and is resolved under the analysis directory.
		mapFile = new File(analysisDir, mapfile);
		
	}
	public void setThreshold(int sh) {
		threshold = sh;
	}
	
	public Map<String, Map<String, ConFreq>> getMap() {
		return map;
	}
	
	/**
	 * Counts one co-occurrence, creating the target's inner map and a record starting at 1 when
	 * the pair is first seen; calling it twice for a, b leaves a colo count of 2.
	 */
	public void addColocation(String id1, String id2) {
		if (map.containsKey(id1)) {
			Map<String, ConFreq> id2_map = map.get(id1); 
			if (id2_map.containsKey(id2)) {
				id2_map.get(id2).addColoCount(1);
			} else {
				id2_map.put(id2, new ConFreq(id2, 1));
			}
		} else {
			Map<String, ConFreq> id2_map = new HashMap<String, ConFreq>();
			id2_map.put(id2, new ConFreq(id2, 1));
			map.put(id1, id2_map);
		}		
	}
	
	/**
	 * Adds a search count, creating a record with corpus count 0 when the pair has not been seen
	 * yet; such a record stays below the output threshold unless corpus counts are added later.
	 */
	public void addYahooCount(String id1, String id2, int count) {
		if (map.containsKey(id1)) {
			Map<String, ConFreq> id2_map = map.get(id1); 
			ConFreq cf = id2_map.get(id2);
			if (cf == null) {
				cf = new ConFreq(id2,0);
				id2_map.put(id2, cf);
			}
			cf.addYahooCount(count);
		} else {
			Map<String, ConFreq> id2_map = new HashMap<String, ConFreq>();
			ConFreq cf = new ConFreq(id2, 0);
			cf.addYahooCount(count);
			id2_map.put(id2, cf);
			map.put(id1, id2_map);
		}
	}
	
	/**
	 * Does the same for a caller that already holds the target's inner map.
	 */
	public void addYahooCount(Map<String, ConFreq> id2_map, String id2, int count) {
		ConFreq cf = id2_map.get(id2);
		if (cf == null) {
			cf = new ConFreq(id2,0);
			id2_map.put(id2, cf);
		}
		cf.addYahooCount(count);
	}
	
	/**
	 * Writes one target's colo file: a # header with the relation type count, relation count and
	 * node text, then one ten-field line per colocate above the threshold, in ConFreq's sort
	 * order, using n where no direct or parent relationship links the two concepts. Any failure is
	 * logged at debug level, and that target then gets no ColoStat.
	 */
	public void outputMap(String id1, Map<String, ConFreq> id2_map, List<ColoStat> stats) {
		try {
			CTNode node1 = ConceptTaxon.getInstance().getConceptNode(id1);
			Map<String, String> rel_id_map = node1.getConceptRelationshipMap();
			Map<String, String> parent_rel_id_map = node1.getParentConceptRelationshipMap();
			
			int rel_type_count = node1.getRelationTypeCount();
			int rel_count = node1.getTotalRelationCount();
				
			// create output file
			File colo_file = new File(targetDir, id1+"-colo.txt");
			LOGGER.debug("writing colo map for "+id1+" to "+colo_file.getCanonicalPath());
			BufferedWriter id1writer = new BufferedWriter(new FileWriter(colo_file));
			id1writer.write("#"+id1+"\t"+rel_type_count+"|"+rel_count+"\t"+node1+"\n");
			int total_freq = 0;
			List<ConFreq> con2_list = new ArrayList<ConFreq>();
			con2_list.addAll(id2_map.values());
			Collections.sort(con2_list);
			for (ConFreq con2 : con2_list) {
				String id2 = con2.getId();
				int colo_freq =  con2.getColoCount();
				// The total includes the corpus counts of colocates below the threshold.
				total_freq += colo_freq;
				
				if (colo_freq > threshold) {
					CTNode node2 = ConceptTaxon.getInstance()
					.getConceptNode(id2);
					
					String rel = rel_id_map.get(node2.getConceptID());
					if (rel == null)
						rel = "n";
					String parent_rel = parent_rel_id_map.get(node2.getConceptID());
					if (parent_rel == null)
						parent_rel = "n";

					String line = id1 + "\t" + id2 + "\t"
							+ colo_freq + "\t"+con2.getYahooCount()
							+"\t"+rel+"\t"+parent_rel+"\t"+node2.getConceptName() + "\t"
							+ ConceptTaxon.getSemanticTypeCodes(node2
									.getSemanticTypes()) + "\t"
							+ ConceptTaxon.getSemanticTypeNames(node2
									.getSemanticTypes()) + "\t"
							+ CTRelation.CLASS_NAMES[node2.getClassId()];
					
					id1writer.write(line + "\n");					
				}
			}
			id1writer.close();

			if (stats != null) {
				// The concept count is the size of the whole inner map, so colocates below the
				// threshold are included.
				ColoStat stat = new ColoStat(id1, id2_map.size(), total_freq);
				stat.setName(node1.getConceptName());
				stat.setRelCount(rel_count);
				stat.setRelTypeCount(rel_type_count);
				stats.add(stat);
			}
		} catch (Exception e) {
			LOGGER.debug(e,e);
		}
	}
	/**
	 * Writes every target's colo file, then the overall map file, with one row per target that
	 * produced a stat, ranked by colocated concept count from largest to smallest.
	 */
	public void outputMap() {
		try {
			LOGGER.debug("writing whole colo map: target concepts=" + map.size() 
					+ ", " + mapFile.getCanonicalPath());
			List<ColoStat> stats = new ArrayList<ColoStat>();
			//file map
			for (String id1: map.keySet()) {
				Map<String, ConFreq> id2_map = map.get(id1);
				this.outputMap(id1, id2_map, stats);
			}

			//overall map file
			BufferedWriter mapwriter = new BufferedWriter(new FileWriter(
					mapFile));
			mapwriter
					.write("#concept\timuid\trel-type-count\trel-count\tcolo-concept-count\ttotal-colo-count\n");

			// output colocation ranked by colocated concept count
			Collections.sort(stats);
			for (ColoStat stat: stats) {
				mapwriter.write(stat.getName() + "\t" + stat.getId() + "\t"
								+ stat.getRelTypeCount() + "\t" + stat.getRelCount()
								+ "\t" + stat.getColoConceptCount() + "\t"
								+ stat.getTotalFreq() + "\n");
			}

			mapwriter.close();

		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}

	/**
	 * Replaces the map with one rebuilt from every -colo.txt file in the target directory.
	 */
	public void loadColoMap() {		
		map = new HashMap<String, Map<String, ConFreq>>();
		File[] files = targetDir.listFiles();
		for (File file: files) {
			if (file.getName().endsWith("-colo.txt"))
				readColoFile(file, map);
		}	
	}
	
	/**
	 * Header lines have three tab fields and fail the length check, so only data lines are read:
	 * field 0 keys the target, field 1 the colocate, and fields 2 and 3 hold the corpus and search
	 * counts. All lines of one file share one inner map, registered under each target id they
	 * carry. A line with non-numeric counts is skipped.
	 */
	private void readColoFile(File file, Map<String, Map<String, ConFreq>> map) {
		try {
			Map<String, ConFreq> id2_map = new HashMap<String, ConFreq>();
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line=reader.readLine())!=null) {
				String[] tokens = TxnUtils.PTN_TAB.split(line);
				if (tokens.length > 3) {
						if (!map.containsKey(tokens[0])) 
							map.put(tokens[0], id2_map);						
						try {
							int colo_freq = Integer.parseInt(tokens[2]);
							int yahoo_count = Integer.parseInt(tokens[3]);
							ConFreq cf = new ConFreq(tokens[1], colo_freq);
							cf.addYahooCount(yahoo_count);
							id2_map.put(tokens[1], cf);
						} catch (Exception e) {
							LOGGER.debug(e,e);
						}
				}
			}
			
			reader.close();
			LOGGER.debug("colo="+id2_map.size()+" "+file);
		} catch (Exception e) {
			LOGGER.debug(e,e);
		}
	}

}
