/*
 * Contract for fetching a CTNode by concept id, with an optional loadAll flag.
 */
package com.selrilin.query.kb;

public interface IConceptTaxon {

    public CTNode getConceptNode(String imuid);

    public CTNode getConceptNode(String imuid, boolean loadAll);
}
