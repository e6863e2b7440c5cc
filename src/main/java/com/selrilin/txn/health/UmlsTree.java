/*
 * Builds text files describing part of the UMLS concept hierarchy, under a directory named after a
 * top CUI. Child links come from scanning MRREL.RRF for CHD rows and are stored on each
 * UmlsConBase from the complete base map. createTreeTops walks breadth-first from root CUIs listed
 * in a config file and fills treeTops. createSubtree runs that walk first, so that the depth-first
 * getChildPaths stops at any top node, and collects every visited concept in subtreeCons.
 * filterSubtree trims subtreeCons into the selected file, which createSubtreeConceptRelations and
 * the load methods read back.
 */
package com.selrilin.txn.health;

import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * UmlsTree builds a subtree from the UMLS concepts. 
 * 
 */
public class UmlsTree {
  private final static Logger  LOGGER =  Logger.getLogger(UmlsTree.class);
  
  private File srcDir;
  private File dataDir;
  /**
   * Static, so every instance shares it and each setFiles call replaces the value set by the
   * previous instance.
   */
  private static File domainDir;
  
  private UmlsConMap umlsConMap;
  private Map<String, UmlsConBase> rootMap;
  private Map<String, UmlsConBase> treeTops;
  /**
   * Maps CUI to its Path for the current subtree; it is never cleared, so a second createSubtree
   * on the same instance adds to and is blocked by the first run's concepts.
   */
  private Map<String, Path> subtreeCons = new HashMap<String, Path>();
  
  private String subtree_cui;
  private File subtree_dir;
  private File subtree_file;
  private File subtree_path_file;
  private File subtree_syn_file;
  private File subtree_sel_file;
  private File subtree_rel_hier_file;
  private File subtree_rel_all_file;
  private File subtree_rel_con_file;
  
  
  public UmlsTree() {
	  Umls umls = new Umls();
      umlsConMap = umls.getUmlsConceptMap();
      // If the key is absent this is null, and setFiles then leaves every subtree file field null.
      subtree_cui = Config.getConfig("qe-txn").getValue("umls_subtree_topnode_cui");
      setFiles();
  }
  
  public UmlsTree(String top_cui, UmlsConMap map) {
    umlsConMap = map;	  
    this.subtree_cui = top_cui;
    setFiles();
  }
  
  private void setFiles() {
      srcDir = new File(Config.getConfig("qe-txn").getValue("umls_src_dir"));
      dataDir = new File(Config.getConfig("qe-txn").getValue("umls_data_dir"));
      
      String domain = Config.getConfig("qe-txn").getValue("umls_domain_topdir");
      // mkdir creates only this last level, so dataDir must already exist.
      domainDir = new File(dataDir, domain);
      if (!domainDir.exists()) {
    	  domainDir.mkdir();
      }
      
      if (subtree_cui != null) {
          subtree_dir = new File(domainDir, subtree_cui);
          if (!subtree_dir.exists()) {
        	  subtree_dir.mkdir();
          }
          
          // For a top CUI X every output is named X.subtree*.txt inside domainDir/X; the three
          // .sel.rel files are named after the selected file because they are built from it.
          subtree_file = new File(subtree_dir, subtree_cui + ".subtree.txt");
          subtree_path_file = new File(subtree_dir, subtree_cui + ".subtree.path.txt");
          subtree_syn_file = new File(subtree_dir, subtree_cui + ".subtree.syn.txt");
          subtree_sel_file = new File(subtree_dir, subtree_cui + ".subtree.sel.txt");
          subtree_rel_hier_file = new File(subtree_dir, subtree_cui + ".subtree.sel.rel.hier.txt");
          subtree_rel_all_file = new File(subtree_dir, subtree_cui + ".subtree.sel.rel.all.txt");
          subtree_rel_con_file = new File(subtree_dir, subtree_cui + ".subtree.sel.rel.con.txt");
      } 
  }
  
  /**
   * get the selected concepts file
   */
  public File getSelectedConceptFile() {
    return subtree_sel_file;
  }
  
  /**
   * get the related concepts
   */
  public File getRelConceptFile() {
    return subtree_rel_con_file;
  }
  
  /**
   * get the concept relations file
   */
  public File getConceptRelFile() {
    return subtree_rel_all_file;
  }
  
  
  /**
   * create top level nodes
   */
  public void createTreeTops() {
	 try {
      // Default depth 3 means roots, their children and their grandchildren are written.
      int depth = Config.getConfig("qe-txn").getValueAsInt("umls_treetop_depth", 3);
      String f = Config.getConfig("qe-txn").getValue("umls_treetop_file");
      File file = new File(dataDir, f);
      LOGGER.debug("creting top level nodes in " + file.getCanonicalPath());
      
      BufferedWriter writer = new BufferedWriter(new FileWriter(file));
      
      // The same map instance is mutated by processMrRelFile, which adds CHD links to it before
      // the walk.
      Map<String, UmlsConBase> map = umlsConMap.loadCompleteBaseMap();
      createTreeTops(map, depth, writer);
      
      writer.close();
      
	 } catch (Exception e) {
		 LOGGER.error(e, e);
	 }
  }
  
  private void createTreeTops(Map<String, UmlsConBase> map, int depth, BufferedWriter writer) {
	 // Reset on every call, so createSubtree rebuilds the top nodes from scratch with its own
	 // depth.
	 treeTops = new HashMap<String, UmlsConBase>();
     
	 try {
	   // parse the complete MRREL and loads the 'CHD' relation ids for every concept
	   // to facilitate traverse of the tree in both directions
	   processMrRelFile(map);
		 
	   loadRootNodes(map);
		 
       String root_path = "";
       // Keys are the CUIs of the current level; values are the parent path, and roots start from
       // an empty path.
       Map<String, String> children_map = new HashMap<String, String>();
       for (String root : rootMap.keySet()) {
         children_map.put(root, root_path);	 
       }
        
       // Level i handles nodes i-1 steps below the roots; e.g. with depth 2 the roots and their
       // children are recorded, and the grandchildren gathered in the last pass are dropped.
       for(int i = 1; i <= depth; i++) {
		 Map<String, String> newchildren = new HashMap<String, String>();
         LOGGER.debug("level " + i + ": nodes=" + children_map.size());
           
         for(String child : children_map.keySet()) {
           UmlsConBase child_con = map.get(child);
           if (child_con != null) {
        	 // check if it is already created that means the concept belong to two level 
        	 // eg. Body Fluids belongs to 2 parent : Body Systems, Substance 
             if (treeTops.containsKey(child)) {
         	   LOGGER.debug("skip child going to top node: " + child_con);
         	   continue;
         	 }
             
             treeTops.put(child, child_con);
             
             // Roots get a leading slash: a root named Body Systems has path /Body Systems, and
             // its child Body Fluids has path /Body Systems/Body Fluids.
             String path = children_map.get(child) + "/" + child_con.getPreferredName();
             if (writer != null) {
                 writer.write(child + "\t" + child_con.getPreferredName() + "\t" + path + "\n");
             }
             
             // A child reached from two parents on the same level keeps whichever parent path is
             // put last, which depends on HashMap iteration order.
             Set<String> grand_children = child_con.getRelationConcepts("CHD");
             for(String gch : grand_children) {
               newchildren.put(gch, path);	 
             }
           }
         }
           
         children_map = newchildren;
       }
        
	  } catch (Exception e) {
		  LOGGER.error(e, e);
	  }
  }

  
  public void createSubtree() {
	// Default 2, so treeTops holds only the roots and their direct children.
	int depth = Config.getConfig("qe-txn").getValueAsInt("umls_subtree_topnode_depth", 2);  
	createSubtree(subtree_cui, depth, subtree_file, subtree_path_file);
  }
  
  /**
   * create tree for the concepts rooted from the given CUI
   */
  public void createSubtree(String cui, int topnode_depth, File con_file, File path_file) {
	 try {
	   Map<String, UmlsConBase> map = umlsConMap.loadCompleteBaseMap();
	   // A null writer makes createTreeTops only fill treeTops, which getChildPaths then uses as
	   // stop points.
	   createTreeTops(map, topnode_depth, null);
		 
	   LOGGER.debug("creating and writing subtree for cui: " + cui + " " + path_file.getCanonicalPath());
       BufferedWriter path_writer = new BufferedWriter(new FileWriter(path_file));
		  
       // If the top CUI is not in the map, the path file is left empty and the concept file is
       // written from whatever subtreeCons already holds.
       UmlsConBase con = map.get(cui);
       if (con != null) {
         // The top path is just the preferred name with no leading slash, so descendant paths look
         // like Top/Child/Grandchild.
         Path path = new Path(cui, con.getPreferredName());
         path.setPreferredName(con.getPreferredName());
         
         // Concepts outside the HL taxonomy are flagged; the flag is written as 1 in the third
         // column.
         if (!Umls.isInHlTaxonomy(cui)) {
        	 path.setNewConcept(true);
         }
         
         subtreeCons.put(cui, path);
         // Shared by the whole recursion and records CUIs already written as non-leaves, so that a
         // cycle back to an ancestor is cut off.
         Set<String> non_leafs = new HashSet<String>();
         getChildPaths(map, path, con, path_writer, non_leafs);  
       }
	   path_writer.close();
	   LOGGER.debug("subtree concepts=" + subtreeCons.size());
		  
	   writeConceptTree(subtreeCons, con_file);
		  
	 } catch (Exception e) {
		  LOGGER.error(e, e);
	 }
  }
  
  /**
   * load selected concepts 
   */
  public Map<String, Path> loadSelectedConcepts() {
    return loadConceptPaths(subtree_sel_file);
  }
  
  /**
   * load related concepts 
   */
  public Map<String, Path> loadRelatedConcepts() {
    return loadConceptPaths(subtree_rel_con_file);
  }
  
  /**
   * filter subtree to exclude given cuis
   */
  public void filterSubtree(Set<String> excluded_cuis, File sel_file) {
	 Map<String, Path> newCons = new HashMap<String, Path>();   
	 
	 int excl_count=0;
	 // Depends on subtreeCons having been filled by createSubtree on this same instance; otherwise
	 // the selected file is written empty.
	 for (String cui : subtreeCons.keySet()) {
	   if (excluded_cuis.contains(cui)) {
		   excl_count++;
		   continue;
	   } else {
		   newCons.put(cui, subtreeCons.get(cui));
	   }
	 }
	 
	 subtreeCons = newCons;
	 
	 // Overwrites sel_file in HashMap order, unsorted, with the four-column layout that
	 // loadConceptPaths reads.
	 writeConceptPaths(subtreeCons, sel_file, false);
	 LOGGER.debug("after filtering: concepts=" + subtreeCons.size() + " excluded=" + excl_count);
  }
  
  /**
   * create concept relations for the selected concepts
   */
  public void createSubtreeConceptRelations() {
    // Reads the selected file from disk, so it must exist from an earlier filterSubtree run.
    Map<String, Path> sel_cons = loadConceptPaths(subtree_sel_file);
    
    UmlsConMap conmap = new UmlsConMap();
    Map<String, UmlsCon> submap = conmap.loadSubConMap(sel_cons.keySet(), false);
    
    UmlsSty umls_stys = new UmlsSty();
	umls_stys.loadSty(submap);
	
	System.gc();
    
    UmlsRel rels = new UmlsRel(submap);
    rels.createConceptRelations(subtree_rel_all_file, subtree_rel_con_file);
  }
  
  /**
   * load the relations file
   */
  public void loadRelations(Map<String, UmlsCon> conmap) {
	UmlsRel rels = new UmlsRel(conmap);
	rels.loadRelations(subtree_rel_all_file);
  }
  
 
  public void writePropertyFile() {
  }

  /**
   * process MRREL file
   * 
   * This method parse the complete MRREL 
   * and loads the 'CHD' relation ids for every con 
   * to facilitate traverse of the tree in both directions
   */
  private void processMrRelFile(Map<String, UmlsConBase> map) {
	try {
	   // MRREL rows are bar-separated with CUI1 in column 0, REL in column 3 and CUI2 in column 4;
	   // a CHD row marks CUI2 as a child of CUI1.
	   File file = new File(srcDir, "META/MRREL.RRF");
	   LOGGER.debug("reading MRREL file " + file.getCanonicalPath());
		  
	   BufferedReader reader = new BufferedReader(new FileReader(file));
	   int rec_count=0;
	   int rel_count=0;
	   String line;
	   while ((line=reader.readLine()) != null) {
	     rec_count++;
		 if (rec_count % 1000000 == 0) {
		   LOGGER.debug("record=" + rec_count + " rel=" + rel_count + " free mem(kb)=" + (Runtime.getRuntime().freeMemory()/1000));
		 }
         
		 String[] tokens = Umls.PTN_BAR.split(line);
		 // Self-relations are skipped so a concept never becomes its own child.
		 if (tokens[0].equals(tokens[4])) {
		   continue;	 
		 }
		  
		 // Only concepts present in the map receive links; rows for unknown CUI1 values are
		 // counted but ignored.
		 if (tokens[3].equals("CHD") && (tokens[0].length() > 0) && (tokens[4].length() > 0)) {
		   UmlsConBase con = map.get(tokens[0]);
		   if (con != null) {
		     con.addRelationConcept("CHD", tokens[4]);
		     rel_count++;
		   }
		 }
	   }
	   reader.close();
		  
	   LOGGER.debug("done: record=" + rec_count + " rel=" + rel_count + " free mem(kb)=" + (Runtime.getRuntime().freeMemory()/1000));
	 } catch (Exception e) {
		 LOGGER.error(e, e);
	 }
  }
  
  /**
   * get nodes right above the root
   * 
   * loads user created or influenced root notes
   */
  private void loadRootNodes(Map<String, UmlsConBase> map) {
	 rootMap = new HashMap<String, UmlsConBase>();
	 try {
		String f = Config.getConfig("qe-txn").getValue("umls_root_file");
		File file = new File(dataDir, f);
		LOGGER.debug("reading root node file " + file.getCanonicalPath());
		
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line;
		while((line=reader.readLine()) != null) {
		  // Lines starting with # and blank lines are ignored; a data line needs at least two
		  // tab-separated fields, and only the first, the CUI, is used.
		  if (line.startsWith("#") || line.trim().length() == 0) {
		    continue;	  
		  }
		  
		  String[] tokens = Umls.PTN_TAB.split(line);
		  if (tokens.length > 1) {
			String cui = tokens[0].trim();
            UmlsConBase con = map.get(cui);
            if (con != null) {
              rootMap.put(cui, con);
            } else {
              LOGGER.debug("unknown cui: " + cui);
            }
		  }
		}
		reader.close();
		LOGGER.debug("root nodes=" + rootMap.size());
	   
	 } catch (Exception e) {
		 // Failures are logged at debug level and leave rootMap empty or partial, in which case
		 // createTreeTops records no top nodes.
		 LOGGER.debug(e, e);
	 }
  }
    
  private void getChildPaths(Map<String, UmlsConBase> map, Path path, UmlsConBase con, BufferedWriter path_writer, Set<String> non_leafs) {
	  
	try {
	   int count=0;
	   Set<String> children = con.getRelationConcepts("CHD");
	   // A leaf is written with its full path and ends the branch; it enters subtreeCons in the
	   // caller after this returns.
	   if (children.size() == 0) {
		 String line = toPathLine(path);
		 path_writer.write(line + "\n");
		 
		 count++;
		 if (count % 1000 == 0) {
		   LOGGER.debug("leaf nodes=" + count + " mem(kb)=" + (Runtime.getRuntime().freeMemory()/1000));
		 }
		  
		 return;
	   } 
			 
	   // A non-leaf is written once, before its descendants, so in the path file a parent always
	   // precedes its children.
	   if (!non_leafs.contains(path.getCUI())) {
		 String line = toPathLine(path);
		 path_writer.write(line + "\n");
		 non_leafs.add(path.getCUI());
	   }
	   
	   for(String child : children) {
		 // Each CUI is expanded at most once and the first path found wins; ancestors are in
		 // non_leafs during the descent, which stops cycles.
		 if (non_leafs.contains(child) || subtreeCons.containsKey(child)) {
		    LOGGER.debug("circluar path: " + path.getPath());
		    continue;
		 }
		 
		 // Tree tops mark the edge of the subtree, so branches leading into another top-level area
		 // are cut.
		 if (treeTops.containsKey(child)) {
       	    LOGGER.debug("skip child going back to top node: " + child);
       	    continue;
       	 }
		 
	   
		 UmlsConBase ch_con = map.get(child);
		 if (ch_con != null) {
		   Path ch_path = new Path(child, path.getPath() + "/" + ch_con.getPreferredName());
		   ch_path.setPreferredName(ch_con.getPreferredName());
		     
		   if (!Umls.isInHlTaxonomy(child)) {
		     ch_path.setNewConcept(true);
		   }
		    
		   getChildPaths(map, ch_path, ch_con, path_writer, non_leafs);
		   // Added after the recursion, so while a branch is being walked its own CUI is guarded
		   // only by non_leafs.
		   subtreeCons.put(child, ch_path);
		 }
	   }
	  } catch (Exception e) {
		  LOGGER.error(e, e);
	  }
  }
  
  /**
   * Expects lines in the form CUI, name, flag, path separated by tabs; shorter lines are skipped,
   * and for a repeated CUI the first line wins. On an error the map read so far is returned.
   */
  public static Map<String, Path> loadConceptPaths(File file) {
	Map<String, Path> path_map = new HashMap<String, Path>();
	try {
	  LOGGER.debug("loading selected concepts and path: " + file.getCanonicalPath());
		   
      BufferedReader reader = new BufferedReader(new FileReader(file));
      String line;
      while ((line=reader.readLine()) != null) {
        String[] tokens = Umls.PTN_TAB.split(line);
        
        if (tokens.length > 3) {
        	String cui = tokens[0].trim();
        	
        	if (path_map.containsKey(cui)) {
        		continue;
        	}
        	
    	    Path path = new Path(cui, tokens[3].trim());
    	    path.setPreferredName(tokens[1]);
    		  
    		// Only the exact string 1 sets the new-concept flag; any other value leaves it unset.
    		if (tokens[2].equals("1")) {
              path.setNewConcept(true);
    		}
    		  
    		path_map.put(cui, path);
        }
      }
      reader.close();
      LOGGER.debug("unique concepts=" + path_map.size());
	} catch (Exception e) {
	  LOGGER.error(e ,e);
	}
    return path_map;
  }
  
  public void writeConceptTree(Map<String, Path> cui_paths, File file) {
	try {
	   LOGGER.debug("writing concept tree: " + cui_paths.size() + " " + file.getCanonicalPath());
	   BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			  
	   List<Path> path_sort = new ArrayList<Path>(cui_paths.values());
	   // Sorted by Path's natural ordering before writing, unlike writeConceptPaths.
	   Collections.sort(path_sort);
			  
	   for(Path path : path_sort) {
		 writer.write(toPathDashLine(path) + "\n");
	   }
	   writer.close();
	   
	} catch (Exception e) {
      LOGGER.error(e,e);
	}
  }
    
  public void writeConceptPaths(Map<String, Path> cui_paths, File file, boolean append) {
	try {
	   LOGGER.debug("writing concept path: " + cui_paths.size() + " " + file.getCanonicalPath());
			  
       BufferedWriter writer = new BufferedWriter(new FileWriter(file, append));
       for(String cui : cui_paths.keySet()) {
         Path path = cui_paths.get(cui);
         String line = toPathLine(path);
         writer.write(line + "\n");
	   }
       writer.close();
	} catch (Exception e) {
	   LOGGER.error(e, e);
	}
  }
   
  private static String toPathLine(Path path) {
	// Produces the four-column layout read back by loadConceptPaths.
	String new_con = path.isNewConcept() ? "1" : "0";
	return path.getCUI() + "\t" + path.getPreferredName() + "\t" + new_con + "\t" + path.getPath(); 
  }
   
  private static String toPathDashLine(Path path) {
	StringBuffer line = new StringBuffer();
	String new_con = path.isNewConcept() ? "1" : "0";
	// The segment count gives the depth: path Top/Child/Leaf splits into 3 tokens, so the line
	// ends with a tab, then 3--Leaf, two dashes for two levels below the top.
	String[] tokens = path.getPath().split("/");
	   
	line.append(path.getCUI() + "\t" + path.getPreferredName() + "\t" + new_con + "\t" + tokens.length);
	for(int i=1; i<tokens.length; i++) {
	  line.append("-");
	}
	   
	line.append(path.getPreferredName());
	return line.toString();
  }
  
  public static void main(String[] args) {
	  
	String usage = "usage: UmlsTree  [-top -tree] \n";
	  
	UmlsTree tree = new UmlsTree();
	  
	// Flags run in the order given and each starts a separate stage; an unknown flag prints usage
	// and the loop continues with the next argument.
	for(int i=0; i<args.length; i++) {
	  if (args[i].equals("-top")) {
		tree.createTreeTops();
	  } else if (args[i].equals("-tree")) {
		tree.createSubtree();
      } else if (args[i].equals("-rel")) {
    	tree.createSubtreeConceptRelations();
	  } else {
	    System.err.println(usage);
	  }
	}
   }
}
