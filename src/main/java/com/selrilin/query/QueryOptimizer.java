/*
 * Builds an ExpandedQuery from a QueryConceptMapper and an eol string; the constructor calls
 * optimize, so getExpandedQuery returns a result right after construction, and each later optimize
 * call replaces it with a new one built from the same inputs.
 */
package com.selrilin.query;

public class QueryOptimizer {
    private QueryConceptMapper mapper;
    private String eol;
    private ExpandedQuery eq;
    public QueryOptimizer( QueryConceptMapper qcm, String eol ) {
        mapper = qcm;
        this.eol = eol;
        optimize();
    }
    public ExpandedQuery getExpandedQuery() { return eq; }
    public void optimize() {
        eq = new ExpandedQuery( mapper, eol );
    }
}
