/*
 * Gathers, for one health concept, its broader, narrower and related concept relations into three
 * lists, and exposes them either as relations or as the related concepts. setHealthConcept does
 * the collecting by reading the concept's relation groups. The static auto switch lets relations
 * through even when their bnr flag is false. The add methods and getters all work on the same live
 * lists, so callers can extend or alter what setHealthConcept collected.
 */
package com.selrilin.query.mapping;

import com.selrilin.query.kb.CTRelation;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.HealthConceptRelation;
import com.selrilin.query.kb.HealthConceptRelations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BNR implements Serializable {

	static final long serialVersionUID = -1L;

	private HealthConcept concept;
	private List<HealthConceptRelation> broad = new ArrayList<HealthConceptRelation>();
	private List<HealthConceptRelation> narrow = new ArrayList<HealthConceptRelation>();
	private List<HealthConceptRelation> related = new ArrayList<HealthConceptRelation>();
	
	/**
	 * Static, so calling setAuto on any instance changes the filtering for every instance and for
	 * all later setHealthConcept calls.
	 */
	private static boolean auto;
	
	/**
	 * Caps how many relations are taken from each related relation id; the broader and narrower
	 * lists have no cap.
	 */
	private static int max_per_rel = 3;
	
	private String query;

	public BNR() {
	}
	
	public BNR(String q) {
		this.query = q;
	}
	
	public String getQuery() {
		return this.query;
	}
	
	/**
	 * By default only relations whose bnr flag is true are collected as broader/narrower/related.
	 */
	public void setAuto(boolean b) {
		BNR.auto = b;
	}

	public void setHealthConcept(HealthConcept hc) {
		this.concept = hc;
		
		// A null concept is stored but nothing is collected. No list is cleared here, so a second
		// call appends to the first call's results.
		if (hc != null) {
			HealthConceptRelations relations = hc.getRelations();
			if (relations != null) {
				//broaders:
				List<HealthConceptRelation> parents = relations.getConceptRelations(1001);
				for (HealthConceptRelation parent : parents) {
					if (parent.getBnr() || auto) {
						addBroaderConceptRelation(parent);
					}
				}
				
				//narrowers:
				List<HealthConceptRelation> children = relations.getConceptRelations(1);
				for (HealthConceptRelation child : children) {
					if (child.getBnr() || auto) {
						addNarrowerConceptRelation(child);
					}
				}
				
				//related:
				Set<String> rel_ids = relations.getRelationMap().keySet();
				for (String rel_id : rel_ids) {
					// Relation map keys must be numeric strings; a non-numeric key makes parseInt
					// throw NumberFormatException out of this method.
					int id = Integer.parseInt(rel_id);
					if (CTRelation.bnrRelatedRelaIds.contains(id)) {
						List<HealthConceptRelation> rcons = relations.getConceptRelations(id);
						int collected = 0;
						// Stops after max_per_rel accepted relations per id. With the cap at 3 and
						// five flagged relations, only the first three in list order are kept;
						// rejected relations don't count toward the cap.
						for (int i=0; i<rcons.size() && collected<BNR.max_per_rel; i++) {
							if (rcons.get(i).getBnr() || auto) {
								addRelatedConceptRelation(rcons.get(i));
								collected++;
							}
						}
					}
				}
			}
		}
	}
	
	public HealthConcept getHealthConcept() {
		return this.concept;
	}
	
	public void addBroaderConceptRelations(List<HealthConceptRelation> l) {
		this.broad.addAll(l);
	}
	
	public void addBroaderConceptRelation(HealthConceptRelation l) {
		this.broad.add(l);
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller show up in this object.
	 */
	public List<HealthConceptRelation> getBroaderConceptRelations() {
		return this.broad;
	}
	
	/**
	 * Builds a fresh list on each call, holding one related concept per broader relation, in
	 * insertion order.
	 */
	public List<HealthConcept> getBroaderConcepts() {
		List<HealthConcept> list = new ArrayList<HealthConcept>();
		for (HealthConceptRelation hcr : this.broad) {
			list.add(hcr.getRelatedConcept());
		}
		return list;
	}

	public void addNarrowerConceptRelations(List<HealthConceptRelation> l) {
		this.narrow.addAll(l);
	}
	
	public void addNarrowerConceptRelation(HealthConceptRelation l) {
		this.narrow.add(l);
	}
	
	public List<HealthConceptRelation> getNarrowerConceptRelations() {
		return this.narrow;
	}
	
	public List<HealthConcept> getNarrowerConcepts() {
		List<HealthConcept> list = new ArrayList<HealthConcept>();
		for (HealthConceptRelation hcr : this.narrow) {
			list.add(hcr.getRelatedConcept());
		}
		return list;
	}
	
	public void addRelatedConceptRelation(HealthConceptRelation c) {
		this.related.add(c);
	}
	
	public List<HealthConceptRelation> getRelatedConceptRelations() {
		return this.related;
	}
	
	public List<HealthConcept> getRelatedConcepts() {
		List<HealthConcept> list = new ArrayList<HealthConcept>();
		for (HealthConceptRelation hcr : this.related) {
			list.add(hcr.getRelatedConcept());
		}
		return list;
	}
	
	/**
	 * Requires a concept to be set; with none, dereferencing concept throws NullPointerException.
	 */
	public String toString() {
		return concept.getImuid() + ":" + concept.getCFN() + " B=" + broad.size() + " N=" + narrow.size() + " R=" + related.size();
	}

	/**
	 * Starts with the same header as toString, then writes one line per group listing the related
	 * concept names, each followed by "; ".
	 */
	public String profile() {
		StringBuffer sb = new StringBuffer();
		sb.append(concept.getImuid() + ":" + concept.getCFN());
		
		sb.append("\n[Broader=" + broad.size() + "] ");
		for (HealthConcept hc : getBroaderConcepts()) {
			sb.append(hc.getName() + "; ");
		}
		
		sb.append("\n[Narrower=" + narrow.size() + "] ");
		for (HealthConcept hc : getNarrowerConcepts()) {
			sb.append(hc.getName() + "; ");
		}
		
		sb.append("\n[Related=" + related.size() + "] ");
		for (HealthConcept hc : getRelatedConcepts()) {
			sb.append(hc.getName() + "; ");
		}
		
		return sb.toString();
		
	}
	
}
