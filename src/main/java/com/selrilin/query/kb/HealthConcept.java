/*
 * Holds one health concept's metadata, mostly copied from a CTNode by the node constructor: id and
 * class, per-language representations, semantic-type codes, names and group, taxonomy and domain
 * ids, composite components, external codes keyed by code-system id, and counts. The getters read
 * these fields directly. Name lookups try the requested language key in rep_map, then key 1. Class
 * predicates compare class_id, and domain predicates test membership in domain_id_set. Code
 * getters flatten Xcode lists from xcodeMap into strings. Relations are attached separately
 * through setRelations, so getRelations is null until then. Equality and hashing depend on
 * concept_id alone.
 */
package com.selrilin.query.kb;

import com.selrilin.query.mapping.Count;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Health metadata extracted from a CTNode.
 */
public class HealthConcept extends Concept implements Serializable {
    static final long serialVersionUID = -1;

    @Deprecated
    protected String med_name;
    @Deprecated
    protected String cfn;
    protected String preferName;
    protected List<String> sty_codes;
    /**
     * Only the CTNode constructor replaces this, and only when the node has at least one
     * semantic-type code, so otherwise getStyGroup returns this placeholder.
     */
    protected String sty_group = "NO Group";  // block to prevent NullPointer
    protected List<String> sty_names;

    protected boolean isComposite;
    protected List<String> componentIds;

    protected String sourceCid;

    protected HealthConceptRelations rels;

    protected int taxon_id = 1;
    protected Set<Integer> domain_id_set;
    protected boolean isHealth = true; // by default, health term.

    protected double gCount = 0;
    protected KValues kvalues;

    protected String medSpeaking;

    /**
     * Keyed by the code-system id that getExternalCodes takes as tx_id. The CTNode constructor
     * swaps in the node's own map, so this empty default remains only for the other constructors.
     */
    protected Map<Integer, List<Xcode>> xcodeMap = new HashMap<Integer, List<Xcode>>(); // access by ext_id

    /**
     * Keyed by term; getNegTermTotal sums the Count values stored here.
     */
    protected Map<String, Count> nat_counts = new HashMap<String, Count>(); // Negative Term Associations

    public HealthConcept() {
    }

    public HealthConcept(String id) {
        concept_id = id;
    }

    /**
     * The class name comes from indexing CTRelation.CLASS_NAMES with class_id, so the node's class
     * id must be a valid index into that array.
     */
    public HealthConcept(CTNode node) {
        concept_id = node.getConceptID();
        class_id = node.getClassId();
        class_name = CTRelation.CLASS_NAMES[class_id];

        rep_map = node.getRepMap();

        preferName = node.getPreferredName();
        sourceCid = node.getSourceConceptId();

        // Both sty_codes and sty_names are looked up from this same list of raw ids from the node.
        List<String> ids = node.getSemanticTypes();
        sty_codes = ConceptTaxon.getSemanticTypeCodes(ids);

        // The group follows the first code only; for example, codes [X, Y] take X's group, and Y
        // plays no part.
        if (sty_codes.size() > 0) {
            sty_group = ConceptTaxon.getSemanticTypeGroupForCode(sty_codes.get(0));
        }

        sty_names = ConceptTaxon.getSemanticTypeNames(ids);

        taxon_id = node.getTaxonomyId();
        domain_id_set = node.getDomainIds();

        isComposite = node.isComposite();
        componentIds = node.getComponentIds();

        isHealth = node.isHealthRelated();

        gCount = node.getGoogleCount();

        medSpeaking = node.getMedSpeaking();
        xcodeMap = node.getExternalCodeMap();
    }

    public String getImuid() {
        return concept_id;
    }

    public String getMedicalName() {
        return getMedicalName(1);
    }

    /**
     * Tries lng_id, then key 1, then gives null. For example, asking for 2 when only key 1 is
     * stored returns key 1's mn, and an empty rep_map returns null.
     */
    public String getMedicalName(int lng_id) {
        if (rep_map.containsKey(lng_id)) {
            return rep_map.get(lng_id).mn;
        }

        if (rep_map.containsKey(1)) {// fall back to the default representation
            return rep_map.get(1).mn;
        }

        return null;
    }

    public String getCFN() {
        return getCFN(1);
    }

    /**
     * Same lookup order as getMedicalName, but reads cfn instead of mn.
     */
    public String getCFN(int lng_id) {
        if (rep_map.containsKey(lng_id)) {
            return rep_map.get(lng_id).cfn;
        }

        if (rep_map.containsKey(1)) {// fall back to the default representation
            return rep_map.get(1).cfn;
        }

        return null;
    }

    public String getPreferredName() {
        return preferName;
    }

    public List<String> getSemanticTypeCodes() {
        return sty_codes;
    }

    public String getStyGroup() {
        return sty_group;
    }

    /**
     * Matches each stored code ignoring case; a null code list gives false instead of throwing.
     */
    public boolean hasStyCode(String code) {
        if (sty_codes != null) {
            for (String s : sty_codes) {
                if (s.equalsIgnoreCase(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<String> getSemanticTypeNames() {
        return sty_names;
    }

    /**
     * Needs domain_id_set, which only the CTNode constructor assigns; every domain predicate below
     * goes through this check.
     */
    public boolean isDomain(int domain_id) {
        return domain_id_set.contains(domain_id);
    }

    public Set<Integer> getDomains() {
        return domain_id_set;
    }

    /**
     * returns true if this concept is excluded from being indexed.
     */
    public boolean isExcludedFromIndex() {
        return isDomain(78);
    }

    public boolean isConceptExcludedFromHealthStat() {
        return isDomain(80);
    }

    public boolean isExcludedFromLXNX() {
        return isDomain(109);
    }

    public boolean isExcludedFromIBM() {
        return isDomain(123);
    }

    public void setTaxonomyId(int id) {
        taxon_id = id;
    }

    public int getTaxonomyId() {
        return taxon_id;
    }

    public Map<Integer, List<Xcode>> getExternalCodeMap() {
        return xcodeMap;
    }

    /**
     * Never returns null. A missing key yields a fresh empty list, while a present key yields the
     * map's own list, so edits to it change this concept.
     */
    public List<Xcode> getExternalCodes(int tx_id) {
        List<Xcode> xcodes = xcodeMap.get(tx_id);
        return xcodes == null ? new LinkedList<Xcode>() : xcodes;
    }

    /**
     * Builds a new list by appending each present list in the order below. Absent keys are
     * skipped, and duplicates across lists are kept.
     */
    public List<Xcode> getExternalCodesICD9() {
        List<Xcode> xcodes = new LinkedList<Xcode>();

        // ICD9CM(6); ICD9CM_DRUG(17); ICD9CM_PROC(18)
        if (xcodeMap.get(6) != null) {
            xcodes.addAll(xcodeMap.get(6));
        }

        if (xcodeMap.get(17) != null) {
            xcodes.addAll(xcodeMap.get(17));
        }

        if (xcodeMap.get(18) != null) {
            xcodes.addAll(xcodeMap.get(18));
        }

        return xcodes;
    }

    /**
     * Uses the same key order as getExternalCodesICD9 but returns code strings. getExternalCodes
     * supplies empty lists for absent keys, so no null checks are needed.
     */
    public List<String> getICD9Codes() {
        List<String> list = new LinkedList<String>();

        List<Xcode> xcodes = getExternalCodes(6); // ICD-9-CM(6);
        for (Xcode xc : xcodes) {
            list.add(xc.getCode());
        }

        List<Xcode> xcodes2 = getExternalCodes(17); // ICD9CM_DRUG;
        for (Xcode xc : xcodes2) {
            list.add(xc.getCode());
        }

        List<Xcode> xcodes3 = getExternalCodes(18); // ICD9CM_PROC;
        for (Xcode xc : xcodes3) {
            list.add(xc.getCode());
        }

        return list;
    }

    /**
     * Codes under key 24 come before those under key 26 in the result.
     */
    public List<String> getICD10Codes() {
        List<String> list = new LinkedList<String>();

        List<Xcode> xcodes = getExternalCodes(24); // ICD10CM(24)
        for (Xcode xc : xcodes) {
            list.add(xc.getCode());
        }

        List<Xcode> xcodes2 = getExternalCodes(26); //ICD10PCS(26)
        for (Xcode xc : xcodes2) {
            list.add(xc.getCode());
        }

        return list;
    }

    public List<String> getCPT4Codes() {
        List<String> list = new LinkedList<String>();

        List<Xcode> xcodes = getExternalCodes(5); // CPT-4(5);
        for (Xcode xc : xcodes) {
            list.add(xc.getCode());
        }

        return list;
    }

    public List<String> getRxnormCodes() {
        List<String> list = new LinkedList<String>();

        List<Xcode> xcodes = getExternalCodes(9); // RXNORM(9);
        for (Xcode xc : xcodes) {
            list.add(xc.getCode());
        }

        return list;
    }

    public List<String> getSnomedctCodes() {
        List<String> list = new LinkedList<String>();

        List<Xcode> xcodes = getExternalCodes(7); // SCT(7);
        for (Xcode xc : xcodes) {
            list.add(xc.getCode());
        }

        return list;
    }

    public void setHealthRelated(boolean b) {
        isHealth = b;
    }

    public boolean isHealthRelated() {
        return isHealth;
    }

    /**
     * These checks compare class_id with fixed numbers; since class_id holds one value, a concept
     * passes at most one of them, isNegative included.
     */
    public boolean isDiseaseAndCondition() {
        return class_id == 1;
    }

    public boolean isSymptom() {
        return class_id == 5;
    }

    public boolean isDiagnosis() {
        return class_id == 4;
    }

    public boolean isTreatmentProcedure() {
        return class_id == 3;
    }

    public boolean isMedication() {
        return class_id == 2;
    }

    public boolean isPhysicianSpecialty() {
        return class_id == 10;
    }

    public boolean isAnatomy() {
        return class_id == 11;
    }

    /**
     * This is a domain test rather than a class test, so it can be true together with any class
     * predicate.
     */
    public boolean isDental() {
        return isDomain(74);
    }

    public String getSourceCid() {
        return sourceCid;
    }

    public HealthConceptRelations getRelations() {
        return rels;
    }

    public void setRelations(HealthConceptRelations r) {
        rels = r;
    }

    @Deprecated
    public void setRelations(CTNode node) {
        setRelations(new HealthConceptRelations(node, true));
    }

    @Deprecated
    public void setRelations() {
        // Fetches the node from the ConceptTaxon singleton by this concept's id and builds the
        // full relation set; if no node is found, rels stays unchanged.
        CTNode node = ConceptTaxon.getInstance().getConceptNode(concept_id);
        if (node != null) {
            setRelations(node);
        }
    }

    public boolean isComposite() {
        return isComposite;
    }

    public List<String> getComponentConceptIds() {
        return componentIds;
    }

    public void setGoogleCount(double c) {
        gCount = c;
    }

    public double getGoogleCount() {
        return gCount;
    }

    public void setKValues(KValues kv) {
        kvalues = kv;
    }

    public KValues getKValues() {
        return kvalues;
    }

    public void setMedSpeaking(String ms) {
        medSpeaking = ms;
    }

    public String getMedSpeaking() {
        return medSpeaking;
    }

    /**
     * CtermClass.Negative
     */
    public boolean isNegative() {
        return class_id == 28;
    }

    public void setNegTermCounts(Map<String, Count> nats) {
        nat_counts = nats;
    }

    public Map<String, Count> getNegTermCounts() {
        return nat_counts;
    }

    /**
     * Adds each Count's count(); an empty map gives 0, and counts 3 and 4 give 7.
     */
    public int getNegTermTotal() {
        int total = 0;
        for (String t : nat_counts.keySet()) {
            total += nat_counts.get(t).count();
        }
        return total;
    }

    @Override
    public String toString() {
        // Fields are joined with '|'; a missing medical name or CFN prints as null.
        return concept_id + "|"
                + getMedicalName() + "|"
                + getCFN() + "|"
                + sty_codes + "|"
                + class_name + "|"
                + isHealth + "|"
                + taxon_id + "|"
                + domain_id_set + "|"
                + gCount + "|"
                + medSpeaking;
    }

    /**
     * Appends to toString one line per representation key, the relations if set, one line per
     * external-code key, and the k-values if set. Map iteration order decides the line order.
     */
    public String profile() {
        StringBuffer sb = new StringBuffer();
        sb.append(toString());

        for (Integer i : rep_map.keySet()) {
            sb.append("\n" + i + ": " + rep_map.get(i));
        }

        if (rels != null) {
            sb.append("\n" + rels.toString());
        }

        for (Integer tx_id : xcodeMap.keySet()) {
            sb.append("\n" + tx_id + ":" + xcodeMap.get(tx_id));
        }

        if (kvalues != null) {
            sb.append("\n" + kvalues.toString());
        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // A concept without an id is never reported equal to any object.
        if (concept_id == null) {
            return false;
        }

        // Requires an exact class match, so a subclass instance never equals a plain HealthConcept
        // even when both have the same id.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        // cast to native object is now safe
        String id = ((HealthConcept) obj).getImuid();
        return concept_id.equals(id);
    }

    @Override
    public int hashCode() {
        // Derived from concept_id alone, as equals is, so equal concepts share a hash.
        if (concept_id == null) {
            return 1;
        }
        return 1 + concept_id.hashCode();
    }

    public boolean isLocalConcept() {
        // True as soon as any semantic-type code starts with 'L'; requires sty_codes to be
        // non-null.
        for (String sty : sty_codes) {
            if (sty.startsWith("L")) {
                return true;
            }
        }
        return false;
    }
}
