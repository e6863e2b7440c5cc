/*
 * Decides whether a taxonomy concept passes a filter. A concept passes when select-all is set, or
 * when its class id, any of its domain ids, any semantic type code (compared in lower case) or its
 * concept id is among the chosen values. The checks run in that order and stop at the first match.
 */
package com.selrilin.txn.rel;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptTaxon;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConSelector {
    private Set<Integer> classSet = new HashSet<Integer>();
    private Set<Integer> domainSet = new HashSet<Integer>(); 
    private Set<String> stySet = new HashSet<String>();
    private Set<String> conSet = new HashSet<String>();
    private boolean allSelected = false; 
    public ConSelector(boolean select_all) {
        allSelected = select_all;
    }
    public void setSelectAll() {
        allSelected = true;
    }
    public void addSelectedClass(int id) {
        classSet.add(new Integer(id));
    }
    public void addSelectedDomain(int id) {
        domainSet.add(new Integer(id));
    }
    public void addSelectedSty(String sty) {
        stySet.add(sty.toLowerCase());
    }
    public void setSelectedIds(Set<String> id_set) {
        // Keeps the caller's set itself, so later changes the caller makes to that set change the
        // selection.
        this.conSet = id_set;
    }
    public Set<String> getSelectedIds() {
    	return this.conSet;
    }
    public boolean isSelected(CTNode concept) {
        if (allSelected) return true;
        
        // check if class is selected
        int cid = concept.getClassId();
        if (classSet.contains(new Integer(cid))) {
            return true;
        }
        
        // check if any domain is selected
        Set<Integer> domains = concept.getDomainIds();
        for (Integer dom : domains) {
            if (domainSet.contains(dom)) {
                return true;
            }
        }
        
        // check if sty is selected
        List<String> stys = ConceptTaxon.getSemanticTypeCodes(concept.getSemanticTypes());
        for (String sty : stys) {
            if (stySet.contains(sty.toLowerCase())) {
                return true;
            }
        }
        
        // check if concept id is selected
        if (conSet.contains(concept.getConceptID())) {
        	return true;
        }
        
        return false;
    }
    
    /**
     * True when no class, domain, type or id has been chosen. The select-all flag is not
     * consulted, so a select-all selector can still report empty.
     */
    public boolean isEmpty() {
    	return (classSet.size() == 0) && (domainSet.size() == 0)
    		&& (stySet.size() == 0) && (conSet.size() == 0);
    }
}
