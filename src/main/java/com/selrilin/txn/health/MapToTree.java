/*
 * Builds hierarchy paths over a concept map by walking "CHD" relations depth-first from the
 * top-node ids, and can write them out as a sorted, indented tree file. createSubtreesFromMap
 * needs the two-argument constructor, since the empty one leaves the top nodes and the concept map
 * null. It stores each reached concept in pathMap with a slash-separated path of preferred names,
 * and writeConceptTree reads from that map. loadConceptMap reads the first four columns of such a
 * tree file back into new concept objects, without their paths.
 */
package com.selrilin.txn.health;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MapToTree {
	private static final Logger LOGGER = Logger.getLogger(MapToTree.class);

	private List<String> topNodes;
	private Map<String, UmlsCon> conMap;
	
	// concept id : concept data object with its path
	private Map<String, UmlsCon> pathMap = new HashMap<String, UmlsCon>();

	public MapToTree() {
		
	}
	
	public MapToTree(List<String> topnodes, Map<String, UmlsCon> conmap) {
		this.topNodes = topnodes;
		this.conMap = conmap;
	}
	
	/**
	 * recursively build concept paths from top concept nodes
	 */
	public void createSubtreesFromMap() {
		LOGGER.debug("building trees from map... ");
		for (String con_id : topNodes) {
			UmlsCon con = conMap.get(con_id);
			if (con == null) {
				System.err.println("missing top node:" + con_id);
				continue;
			}
			// A top node's path is just its own preferred name; it is added to pathMap before its
			// children are walked, so a cycle back to it is detected.
			con.setPath(con.getPreferredName());
			pathMap.put(con_id, con);
			getChildPaths(con);
		}
	}
		
	/**
	 * Orders concepts by path, ignoring case; a path always sorts before any longer path that
	 * starts with it.
	 */
	public class PathComp implements Comparator<UmlsCon> {
		public int compare(UmlsCon c1, UmlsCon c2) {
			return c1.getPath().compareToIgnoreCase(c2.getPath());
		}
	}
	
	public void writeConceptTree(File file) {
		try {
			LOGGER.debug("writing concept tree: " + pathMap.size() + " " + file.getCanonicalPath());
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			List<UmlsCon> path_sort = new ArrayList<UmlsCon>(pathMap.values());
			Collections.sort(path_sort, new PathComp());
			String[] tokens;
			for (UmlsCon path : path_sort) {
				// The number of slash-separated segments is the concept's depth in the tree.
				tokens = path.getPath().split("/");
				StringBuffer line = new StringBuffer();
				String new_con = path.isNewConcept() ? "1" : "0";
				String excluded = path.isExcluded() ? "1" : "0";
				// Columns are CUI, name, new flag, excluded flag and depth, followed directly by
				// depth-1 dashes and the name. Example: path "Disease/Cancer/Lymphoma" ends in
				// "3--Lymphoma".
				line.append(path.getCUI() + "\t" + path.getPreferredName() + "\t" + new_con + "\t" + excluded + "\t" + tokens.length);
				for (int i =1; i<tokens.length; i++) {
					line.append("-");
				}
				line.append(path.getPreferredName());
				writer.write(line.toString() + "\n");
			}
			writer.close();
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	public Map<String, UmlsCon> loadConceptMap(File file) {
		Map<String, UmlsCon> con_map = new HashMap<String, UmlsCon>();
		try {
			LOGGER.debug("loading selected concepts and path: " + file.getCanonicalPath());
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			String[] tokens;
			UmlsCon con;
			while ((line = reader.readLine()) != null) {
				tokens = Umls.PTN_TAB.split(line);
				// Only lines with at least five columns are read; for a repeated CUI the first
				// line wins.
				if (tokens.length > 4) {
					String cui = tokens[0].trim();
					if (con_map.containsKey(cui)) continue;
					con = new UmlsCon(cui);
					con.setPreferredName(tokens[1].trim());
					if (tokens[2].trim().equals("1")) con.setNewConcept(true);
					if (tokens[3].trim().equals("1")) con.setExcluded(true);
					con_map.put(cui, con);
				}
			}
			reader.close();
			LOGGER.debug("unique concepts=" + con_map.size());
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
		return con_map;
	}
	
	
	/**
	 * traverse from a node to its children
	 */
	private void getChildPaths(UmlsCon con) {
		try {
			Set<String> children = con.getRelationConcepts("CHD");
			if (children.size() == 0) return;
			for (String child : children) {
				UmlsCon ch_con = conMap.get(child);
				if (ch_con != null) {
					if (pathMap.containsKey(child)) {
						LOGGER.debug("circluar path: " + child + "->" + con.getPath());
						continue;
					}
					ch_con.setPath(con.getPath()+ "/" + ch_con.getPreferredName());
					pathMap.put(child, ch_con);
					getChildPaths(ch_con);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	
	
	
}
