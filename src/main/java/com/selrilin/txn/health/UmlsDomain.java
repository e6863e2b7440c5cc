/*
 * Builds a domain of UMLS concepts from the subdirectories of a configured domain directory whose
 * names start with "C", then writes it back as a concept tree. The constructor resolves every file
 * location from the "qe-txn" configuration. createDomain carries exclusion flags over from the
 * existing tree file, loadSubtrees gathers the selected and related concepts of every subtree and
 * attaches semantic types and relations, and outputDomain backs up and rewrites the tree file. The
 * concept maps, top node list and counters are instance state that loadSubtrees fills and that the
 * getters and outputDomain read, so before it runs they are empty or zero.
 */
package com.selrilin.txn.health;

import com.selrilin.util.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UmlsDomain {

	private static final Logger LOGGER = Logger.getLogger(UmlsDomain.class);

	private File srcDir;

	private File dataDir;

	private UmlsConMap umlsConMap;

	private File domainDir;

	private File domainConFile;

	private File domainConTreeFile;

	private File domainRelChildFile;

	private File domainRelAllFile;

	private File domainRelConFile;

	/**
	 * Domain concepts keyed by CUI; loadSubtrees replaces the whole map with the sub map it loads,
	 * so earlier contents are discarded.
	 */
	private Map<String, UmlsCon> conMap = new HashMap<String, UmlsCon>();

	/**
	 * Concepts reached by relations from the domain; kept apart from conMap and may share CUIs
	 * with it, but shared ones are not counted as new.
	 */
	private Map<String, UmlsCon> relConMap = new HashMap<String, UmlsCon>();
	
	private List<String> topNodeIds = new ArrayList<String>();

	/**
	 * Filled by createDomain from the previous tree file and applied in loadSubtrees, so
	 * exclusions survive a rebuild of the domain.
	 */
	private Set<String> exclIds = new HashSet<String>();

	private int new_con = 0;

	private int new_rel_con = 0;

	private int total_syn = 0;

	private int total_hier_rel = 0;

	private int total_sem_rel = 0;
	
	//ready input CUIs
	private Map<String, Path> conPathMap = new HashMap<String, Path>();
	
	private Set<String> filter = new HashSet<String>();

	public UmlsDomain() {
		Umls umls = new Umls();
		umlsConMap = umls.getUmlsConceptMap();

		srcDir = new File(Config.getConfig("qe-txn").getValue("umls_src_dir"));
		dataDir = new File(Config.getConfig("qe-txn").getValue("umls_data_dir"));

		String domain = Config.getConfig("qe-txn").getValue(
				"umls_domain_topdir");
		domainDir = new File(dataDir, domain);
		// mkdir creates only the last path level, so the configured data directory must already
		// exist.
		if (!domainDir.exists())
			domainDir.mkdir();

		String cf = Config.getConfig("qe-txn").getValue(
				"umls_domain_concept_file");
		domainConFile = new File(domainDir, cf);

		String ctf = Config.getConfig("qe-txn").getValue(
				"umls_domain_concept_tree_file");
		domainConTreeFile = new File(domainDir, ctf);

		String rfchild = Config.getConfig("qe-txn").getValue(
				"umls_domain_relation_child_file");
		domainRelChildFile = new File(domainDir, rfchild);

		String rfall = Config.getConfig("qe-txn").getValue(
				"umls_domain_relation_all_file");
		domainRelAllFile = new File(domainDir, rfall);

		String rcf = Config.getConfig("qe-txn").getValue(
				"umls_domain_relation_concept_file");
		domainRelConFile = new File(domainDir, rcf);
		
		// Concept paths are read only when the concept file is present; otherwise conPathMap stays
		// an empty map.
		if (domainConFile.exists()) {
			conPathMap = UmlsTree.loadConceptPaths(domainConFile);
		}
	}
	
	public void setFilter(Set<String> excluded_cuis) {
		filter = excluded_cuis;
	}

	public File getDomainDir() {
		return domainDir;
	}

	public int getDomainTotalConceptCount() {
		return conMap.size();
	}

	public int getDomainTotalNewConceptCount() {
		return new_con;
	}

	public int getDomainTotalRelatedConceptCount() {
		return relConMap.size();
	}

	public int getDomainTotalNewRelatedConceptCount() {
		return new_rel_con;
	}

	public int getDomainTotalSynonymCount() {
		return total_syn;
	}

	public int getDomainTotalHierarchyRelationCount() {
		return total_hier_rel;
	}

	public int getDomainTotalSemanticRelationCount() {
		return total_sem_rel;
	}

	public List<String> getTopNodeIds() {
		return topNodeIds;
	}

	public void createDomain() {
		MapToTree tree = new MapToTree();
		// Exclusions must be collected before loadSubtrees runs, because that method marks
		// concepts as excluded while it builds conMap.
		Map<String, UmlsCon> conmap = tree.loadConceptMap(domainConTreeFile);
		for (UmlsCon con : conmap.values()) {
			if (con.isExcluded())
				exclIds.add(con.getCUI());
		}

		// The tree is rewritten only after a successful load, so a failed load leaves the existing
		// tree file in place.
		if (loadSubtrees(true))
			outputDomain();
	}

	public void loadDomain() {
	}

	public void outputDomain() {
		try {
			if (domainConTreeFile.exists()) {
				// The current tree is renamed to the same path plus ".bk" before the new one is
				// written, keeping the previous version beside it.
				File bk_tree = new File(
						domainConTreeFile.getCanonicalPath() + ".bk");
				domainConTreeFile.renameTo(bk_tree);
			}

			MapToTree tree = new MapToTree(topNodeIds, conMap);
			tree.createSubtreesFromMap();
			tree.writeConceptTree(domainConTreeFile);

		} catch (Exception e) {
			// Errors are logged and not rethrown, so the caller gets no signal that writing
			// failed.
			LOGGER.error(e, e);
		}
	}

	/**
	 * create subtrees under individual cuis
	 * 
	 * @param load_related
	 *            boolean true=load related concepts
	 *            false=do not load any related concepts
	 * @return false when loading failed
	 */
	public boolean loadSubtrees(boolean load_related) {
		// Works in three passes over the same directory listing: collect selected and related CUIs
		// per subtree, load their concept records and semantic types, then load each subtree's
		// relation file into conMap.
		try {
			Umls umls = new Umls();
			UmlsConMap umls_map = umls.getUmlsConceptMap();
			Set<String> ids = new HashSet<String>();
			Set<String> rel_ids = new HashSet<String>();

			// sub directory name starts with 'C'
			File[] dirs = domainDir.listFiles();
			// If the directory cannot be listed, listFiles returns null, the loop throws, and the
			// catch below returns false.
			for (File subdir : dirs) {
				if (subdir.getName().startsWith("C")) {
					String root_cui = subdir.getName();
					// Appended to, not cleared, so calling this method twice lists each root
					// twice; the counters below also keep adding.
					topNodeIds.add(root_cui);
					UmlsTree tree = new UmlsTree(root_cui, umls_map);
					Map<String, Path> paths = tree.loadSelectedConcepts();
					// Sets merge CUIs shared between subtrees, so a concept under two roots is
					// loaded once.
					ids.addAll(paths.keySet());

					if (load_related) {
						Map<String, UmlsCon> rel_cons = UmlsConMap
								.loadConMap(tree.getRelConceptFile(), null,
										false);
						rel_ids.addAll(rel_cons.keySet());
					}
				}
			}
			System.gc();

			UmlsSty umls_stys = new UmlsSty();
			conMap = umlsConMap.loadSubConMap(ids, true);
			umls_stys.loadSty(conMap);

			for (String cui : conMap.keySet()) {
				UmlsCon con = conMap.get(cui);
				// A concept is new when it is outside the HL taxonomy; for example, 10 domain
				// concepts with 3 outside it give new_con = 3.
				if (!Umls.isInHlTaxonomy(cui)) {
					con.setNewConcept(true);
					new_con++;
				}
				if (exclIds.contains(cui))
					con.setExcluded(true);
			}

			relConMap = umlsConMap.loadSubConMap(rel_ids, false);
			umls_stys.loadSty(relConMap);

			for (String cui : relConMap.keySet()) {
				// With related CUIs A, B and C where A is already a domain concept and B is in the
				// taxonomy, only C is flagged, so new_rel_con becomes 1.
				if (conMap.containsKey(cui) || Umls.isInHlTaxonomy(cui))
					continue;
				relConMap.get(cui).setNewConcept(true);
				new_rel_con++;
			}

			System.gc();

			// load relations
			for (File subdir : dirs) {
				if (subdir.getName().startsWith("C")) {
					String root_cui = subdir.getName();
					// Each subtree gets its own UmlsRel over the shared conMap; since its
					// duplicate check looks at the shared concepts, a relation listed in two
					// subtrees is added and counted once.
					UmlsRel umlsRel = new UmlsRel(conMap);
					UmlsTree tree = new UmlsTree(root_cui, umls_map);
					File rel_file = tree.getConceptRelFile();
					umlsRel.loadRelations(rel_file);
					// Per-subtree counts are summed into the domain totals.
					total_hier_rel += umlsRel.getHierarchyRelCount();
					total_sem_rel += umlsRel.getSemanticRelCount();
				}
			}
			LOGGER.debug("loaded domain: subtrees=" + topNodeIds
					+ " concepts=" + conMap.size() + " new concepts="
					+ new_con + " synonyms=" + total_syn
					+ " hierarchy relations=" + total_hier_rel
					+ " semantic relations=" + total_sem_rel
					+ " related concepts=" + relConMap.size()
					+ " new related concepts=" + new_rel_con);
			return true;
		} catch (Exception e) {
			LOGGER.error(e, e);
			return false;
		}
	}

	public Map<String, UmlsCon> getDomainMap() {
		return conMap;
	}

	public Map<String, UmlsCon> getDomainRelatedMap() {
		return relConMap;
	}

	public static void main(String[] args) {
		String usage = "usage: UmlsDomain "
				+ " [-create -createRel -domain -subtree ] \n";
		UmlsDomain domain = new UmlsDomain();
		// Arguments run left to right, each triggering its action on the same instance; an unknown
		// argument prints usage and processing continues.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-create"))
				domain.createDomain();
			else if (args[i].equals("-createRel")) {
			} else if (args[i].equals("-domain"))
				domain.loadDomain();
			else if (args[i].equals("-subtree"))
				domain.loadSubtrees(true);
			else
				System.err.println(usage);
		}

	}

}
