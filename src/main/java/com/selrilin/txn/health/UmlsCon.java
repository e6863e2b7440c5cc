/*
 * Holds one concept with its semantic types, synonyms and flags, on top of the base CUI, name and
 * relations. UmlsConMap fills these while reading source rows or the concept file, and they can be
 * reduced to a UmlsConBase.
 */
package com.selrilin.txn.health;

import java.util.HashSet;
import java.util.Set;

public class UmlsCon extends UmlsConBase{

	protected Set<String> stys = new HashSet<String>();
	protected Set<String> syns = new HashSet<String>(); //synonyms

	private boolean newCon;
	private boolean excluded; 
	private String path;

	public UmlsCon() {
		super();
	}

	public UmlsCon(String cui) {
		super(cui);
	}

	public UmlsConBase toUmlsConBase() {
		UmlsConBase con = new UmlsConBase(cui);
		con.setPreferredName(pname);
		// The base gets this same relation map object, so relations added through either object
		// show up in both.
		con.setRelationMap(relaMap);
		return con;
	}

	public void addSty(String sty) {
		stys.add(sty);
	}

	public void setStys(Set<String> set) {
		// The given set is stored as is, so later addSty calls also change the caller's set.
		stys = set;
	}

	public Set<String> getStys() {
		return stys;
	}

	public boolean hasSty(String sty) {
		return stys.contains(sty);
	}

	public boolean addSynonomy(String syn) {
		// Returns true only when the value is stored. Null, repeats and a value equal to the
		// preferred name are rejected, so a loader that starts at the name column skips the name.
		if (syn==null || syns.contains(syn) || pname.equals(syn))
			return false;
		else {
			syns.add(syn);
			return true;
		}
	}

	public Set<String> getSynonyms() {
		return syns;
	}

	public void setNewConcept(boolean n) {
		this.newCon = n;
	}

	public boolean isNewConcept() {
		return this.newCon;
	}

	public void setExcluded(boolean x) {
		this.excluded = x;
	}

	public boolean isExcluded() {
		return this.excluded;
	}

	public void setPath(String p) {
		this.path = p;
	}

	public String getPath() {
		return this.path;
	}

	public String toString() {
		return cui + "|" + pname  + "|" + stys + "|" + syns + "|" + relaMap.size() + "|" + newCon + "|" + excluded ;
	}
}
