package com.selrilin.query.kb;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A helper for finding a relevant sub-taxon (a set of related nodes) based on a start node.
 * For instance, supported drug methods include navigating to a concept node for the drug, 
 * and to obtain all parent and child nodes of the same type.  
 */
public class TaxonHelper {
	
	/**
	 * Taxonomy ids used as values in XCODE_TYPES.
	 */
	public static final int TX_ID_CPT4 = 5;
	public static final int TX_ID_ICD9 = 6;
	public static final int TX_ID_SNOMEDCT = 7;
	public static final int TX_ID_RXNORM = 9;
	public static final int TX_ID_ICD9_DIAGNOSIS = 17;
	public static final int TX_ID_ICD9_PROCEDURE = 18;	
	public static final int TX_ID_ICD10CM = 24;
	public static final int TX_ID_ICD10PCS = 26;
	
	/**
	 * Source abbreviation to taxonomy id
	 */
	public static Map<String, Integer> XCODE_TYPES = new HashMap<String, Integer>();
	static {
		XCODE_TYPES.put("CPT4", TX_ID_CPT4);
		XCODE_TYPES.put("ICD9", TX_ID_ICD9);
		// "ICD10" maps to the ICD-10-CM taxonomy only.
		XCODE_TYPES.put("ICD10", TX_ID_ICD10CM);
		XCODE_TYPES.put("SNOMEDCT", TX_ID_SNOMEDCT);
		XCODE_TYPES.put("RXNORM", TX_ID_RXNORM);
	}

	private static Set<String> drugStys = new HashSet<String>();
	static {
		// Semantic type ids that mark a node as a drug.
		drugStys.add("7850118");
		drugStys.add("7850119");
		drugStys.add("7850143");
	}

	/**
	 * Get all drug nodes connected with the drug in (concept taxon) tax.
	 * @param imuid the concept id for a drug
	 * @return all nodes.  Note when the start node is not a drug node, an empty map (not null) is returned.
	 */
	public static Map<String,CTNode> getAllConnectedDrugNodesForDrug(String imuid) {
		Map<String,CTNode> drugmap = new HashMap<String,CTNode>();
		CTNode start_node = ConceptTaxon.getInstance().getConceptNode(imuid);
		// check if start node is a drug node
		if (isDrugNode(start_node)) {
			getDrugParents(start_node, drugmap);
			getDrugChildren(start_node, drugmap);
		}	
		return drugmap;
	}
	
	/**
	 * Walks relation 1001 upward, passing only through drug nodes; the node is put in the map
	 * before recursion but never checked first, so a cycle among drug nodes recurses without end.
	 */
	public static void getDrugParents(CTNode node, Map<String,CTNode> drugmap) {
		drugmap.put(node.getConceptID(), node);
		List<CTNode> parents = node.getRelations(1001);
		if(parents != null){
			for(CTNode parent : parents) {
				if (isDrugNode(parent))
					getDrugParents(parent, drugmap); 
			}
		}
	}
	
	/**
	 * Same walk over relation 1 toward children, with the same lack of a visited check.
	 */
	public static void getDrugChildren(CTNode node, Map<String,CTNode> drugmap) {
		drugmap.put(node.getConceptID(), node);
		List<CTNode> children = node.getRelations(1);
		if(children != null){
			for(CTNode child : children){
				if (isDrugNode(child))
					getDrugChildren(child, drugmap);
			}
		}
	}
	
	public static boolean isDrugNode(CTNode node){
		// a node is a drug node when one of its semantic types is a drug type
		if (node!=null)
			for (String sty :node.getSemanticTypes()){
				if (drugStys.contains(sty)) {
					return true;
				}
			}
		return false;
	}


}
