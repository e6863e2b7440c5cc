package com.selrilin.query.textmining;

import java.io.Serializable;

/**
 * A single word with its Penn Treebank part-of-speech tag. toString prints it as "word/TAG".
 */
public class SenToken implements Serializable {

    static final long serialVersionUID = -1L;
    
    private String string;
    private String tag; //e.g. NNS
    
    /*
     Tag		Description
     NN		Noun, singular or mass
     NNS		Noun, plural
     NNP		Proper noun, singular
     NNPS	Proper noun, plural
     */   
    
    public SenToken(String tok, String tag) {
        this.string = tok;
        this.tag = tag;
    }
    
    public String getToken() {
        return string;
    }
    
    public String getTag() {
        return tag;
    }
    
    @Override
    public String toString() {
        return string+ "/" + tag;
    }
}
