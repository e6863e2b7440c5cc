/*
 * Mutable holder for one concept view: an imuid string, a HealthConcept, an integer txId and an
 * xcode string, with read access to the code-type map held by TaxonHelper.
 */
package com.selrilin.query.remote.client;

import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.TaxonHelper;

import java.util.Map;

public class ConBean {

    public static String BEAN_NAME = "con-bean";

    /**
     * Until set, imuid and xcode are empty strings, concept is null and txId is zero.
     */
    private String imuid = "";
    private HealthConcept concept;
    private int txId;
    private String xcode = "";

    public String getImuid() {
        return imuid;
    }

    public void setImuid(String id) {
        this.imuid = id;
    }

    public void setConcept(HealthConcept c) {
        this.concept = c;
    }

    public HealthConcept getConcept() {
        return concept;
    }

    /**
     * Returns TaxonHelper's own static map object rather than a copy.
     */
    public Map<String, Integer> getXcodeTypes() {
        return TaxonHelper.XCODE_TYPES;
    }

    public void setTxId(int i) {
        this.txId = i;
    }

    public int getTxId() {
        return txId;
    }

    public String getXcode() {
        return this.xcode;
    }

    public void setXcode(String c) {
        this.xcode = c;
    }
}
