package com.selrilin.query.kb;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Concept implements Serializable {

	static final long serialVersionUID = -1;

	@Deprecated
	protected String term = "";

	protected int class_id;

	protected String class_name = "";

	protected String concept_id;

	protected String concept_name;

	/**
	 * The key is a language id. Key 1 is the fallback language used by getName and the backfilled
	 * getSynonyms.
	 */
	protected Map<Integer, ConRep> rep_map = new HashMap<Integer, ConRep>();

	public Concept() {
	}

	@Deprecated
	public Concept(String term) {
		this.setName(term);
	}

	public Map<Integer, ConRep> getRepMap() {
		return rep_map;
	}

	public void setRepMap(Map<Integer, ConRep> map) {
		rep_map = map;
	}

	public String getStringRepresentation(String linebreak) {
		StringBuffer sb = new StringBuffer();

		for (Integer i : rep_map.keySet()) {
			sb.append(i + ": " + rep_map.get(i) + linebreak);
		}
		return sb.toString();
	}

	public String getName() {
		return getName(1);
	}

	/**
	 * When the language is missing, falls back to language 1. Inside the chosen entry, name is
	 * preferred, then cfn, then mn. Returns null only if no entry exists for either language, or
	 * if all three fields are null.
	 */
	public String getName(int lng_id) {
		ConRep rep;
		if (rep_map.containsKey(lng_id)) {
			rep = rep_map.get(lng_id);
		} else {
			rep = rep_map.get(1);
		}

		if (rep == null) {
			return null;
		}

		if (rep.name != null) {
			return rep.name;
		} else if (rep.cfn != null) {
			return rep.cfn;
		} else {
			return rep.mn;
		}
	}

	/**
	 * Replaces the whole language-1 entry, so its cfn, mn and synonyms are lost.
	 */
	public void setName(String n) {
		ConRep rep = new ConRep();
		rep.name = n;
		rep_map.put(1, rep);
	}


	public int getClassId() {
		return this.class_id;
	}

	public void setClassId(int id) {
		this.class_id = id;
	}

	public String getClassName() {
		return class_name;
	}

	public void setClassName(String n) {
		this.class_name = n;
	}
	
	public String getConceptId() {
		return concept_id;
	}

	public void setConceptId(String cid) {
		concept_id = cid;
	}
	
	public String getConceptName() {
		return concept_name;
	}
	
	public void setConceptName(String name) {
		concept_name = name;
	}

	public boolean isCountry() {
		return this.class_id == CTRelation.CLASS_ID_COUNTRY_NAME;
	}

	public boolean isState() {
		return this.class_id == CTRelation.CLASS_ID_STATE;
	}

	public boolean isCounty() {
		return this.class_id == CTRelation.CLASS_ID_COUNTY;
	}

	public boolean isCity() {
		return this.class_id == CTRelation.CLASS_ID_CITY;
	}

	public boolean isZipcode() {
		return this.class_id == CTRelation.CLASS_ID_ZIP;
	}

	/**
	 * Get all synonyms. The List returned is the one referenced by the Concept,
	 * all operations performed on this List will change the original data.
	 */

	public List<String> getSynonyms() {
		return getSynonyms(1);
	}

	/**
	 * Get the synonyms for the given language id.
	 * 
	 * @param lng_id
	 * @return the synonyms, or an empty list when there are none for that language
	 */
	public List<String> getSynonyms(int lng_id) {

		// There is no fallback to language 1 here, unlike getName.
		ConRep rep = rep_map.get(lng_id);

		if (rep == null) {
			// The empty list is a fresh copy, so adding to it does not store anything in the
			// concept.
			return new LinkedList<String>();
		}

		return rep.getSyns();

	}
	/**
	 * Get all synonyms. The List returned is the one referenced by the Concept,
	 * all operations performed on this List will change the original data.
	 */

	public List<String> getSynonyms(int lng_id, boolean backfilled) {

		ConRep rep = null;
		if (rep_map.containsKey(lng_id)) {
			rep = rep_map.get(lng_id);
		} else if (backfilled) {
			rep = rep_map.get(1);
		}

		if (rep == null) {
			return new LinkedList<String>();
		}

		return rep.getSyns();

	}

	public void setReps(Map<Integer, ConRep> map) {
		this.rep_map = map;
	}

	/**
	 * The copy shares the same rep_map instance, so name and synonym changes made through either
	 * concept show in both. The term field is not copied.
	 */
	@Override
	public Concept clone() {
		Concept con = new Concept();
		con.setClassId(this.class_id);
		con.setClassName(this.class_name);
		con.setConceptId(this.concept_id);
		con.setConceptName(this.concept_name);
		con.setRepMap(this.rep_map);
		return con;
	}

	@Override
	public String toString() {
		return getName() + "|" + concept_id + "|" + concept_name + "|" + class_id + "|" + class_name;
	}
	

}
