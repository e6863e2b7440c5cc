/*
 * Holds a term and its stem and converts the pair to and from the single change string kept by
 * Update, term first and stem second, so decodeChange reverses createChange.
 */
package com.selrilin.query.kb.update;

import org.apache.log4j.Logger;

public class UpdateStemming extends Update {
	private static final Logger LOGGER = Logger.getLogger(UpdateStemming.class);
	private String term;
    private String stem;
    
    public  UpdateStemming() { type="stemming" ;}
    
    public  UpdateStemming(final String term, final String stem) {
    	type="stemming" ;
    	this.term = term;
    	this.stem = stem;
    }
    
    public void setTerm(final String t)          { this.term = t; }
    public String getTerm()                      { return term; }

    public void setStem(final String id)         { this.stem = id; }
    public String getStem()                      { return stem; }

	@Override
	public void createChange() {
		change = term + "|" + stem;
	}

	@Override
	public void decodeChange() {
		try {
			// Errors from splitting, or a missing second token, are only logged at debug level; a
			// one-token change still sets term but leaves stem as it was.
			String[] toks = ptn_bar.split(change);
			term = toks[0];
			stem = toks[1];
		} catch ( Exception e ) { LOGGER.debug("invalid: " + change); }
	}
}
