/*
 * Holds one parse-tree constituent label with the tagged tokens on its Penn-string line, as filled
 * by PosTagger.treeToSentenceFeatures.
 */
package com.selrilin.query.textmining;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SenFeature implements Serializable {

    static final long serialVersionUID = -1L;
    
    private String tag; // e.g. NP
    private List<SenToken> tokens = new ArrayList<SenToken>();
    
    public SenFeature(String tag) {
        this.tag = tag;
    }
    
    public String getTag() {
        return tag;
    }
    
    public void addToken(SenToken tok) {
        tokens.add(tok);
    }
    
    public List<SenToken> getTokens() {
        return tokens;
    }
    
    @Override
    public String toString() {
        // Prints as the label and then the token list, e.g. NP [a/DT, cold/NN].
        return tag + " " + tokens;
    }
}
