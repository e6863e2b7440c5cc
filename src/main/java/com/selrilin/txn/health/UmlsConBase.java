/*
 * Keeps a concept's CUI, preferred name and a map from relation label to the set of related CUIs.
 * Relations are added one pair at a time, and children are read through the "CHD" label defined in
 * Umls.
 */
package com.selrilin.txn.health;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UmlsConBase {
	protected String cui = null;
	protected String pname = "";
	/**
	 * Each label maps to a set, so adding the same related CUI twice leaves one entry.
	 */
	protected Map<String,Set<String>> relaMap = new HashMap<String,Set<String>>(); //relation to concept list

	public UmlsConBase() {}
	
	public UmlsConBase(String cui) {
		this.cui = cui;
	}

	public void setCUI(String cui) {
		this.cui = cui;
	}

	public String getCUI() {
		return cui;
	}

	public void setPreferredName(String n) {
		this.pname = n;
	}

	public String getPreferredName() {
		return pname;
	}

	public void setRelationMap(Map<String,Set<String>> map) {
		this.relaMap = map;
	}

	public Map<String,Set<String>> getRelationMap() {
		return this.relaMap;
	}

	public Set<String> getRelationConcepts(String rela) {
		// A missing label yields a new empty set that is not stored, so adding to it leaves the
		// map unchanged.
		if (relaMap.containsKey(rela))
			return relaMap.get(rela);
		else
			return new HashSet<String>();
	}

	public Set<String> getChildren() {
		return getRelationConcepts(Umls.REL_CHD);
	}

	public boolean hasRelationConcept(String rela, String cui2) {
		Set<String> set = relaMap.get(rela);
		if (set != null && set.contains(cui2))
			return true;
		else
			return false;
	}

	public void addRelationConcept(String rela, String cui2) {
		// Pairs with a null part are ignored, and the first pair for a label creates that label's
		// set.
		if (rela == null || cui2 == null) 
			return;
		if (relaMap.containsKey(rela))
			relaMap.get(rela).add(cui2);
		else {
			Set<String> set = new HashSet<String>();
			set.add(cui2);
			relaMap.put(rela,set);
		}
	}

	public String toString() {
		return cui + "|" + pname  + "|" + relaMap.size();
	}
}
