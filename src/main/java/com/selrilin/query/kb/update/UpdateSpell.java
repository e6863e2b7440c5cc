/*
 * Holds a spelling correction, a term and its correct form, and converts the pair to and from the
 * single change string kept by Update, writing the term first and the correction second.
 */
package com.selrilin.query.kb.update;

import org.apache.log4j.Logger;

public class UpdateSpell extends Update {
	private static final Logger LOGGER = Logger.getLogger(UpdateSpell.class);
    private String term;
    private String correctTerm;
    
    public  UpdateSpell() { type ="spelling"; }
    
    public  UpdateSpell(final String term, final String correct) {
    	type ="spelling";
    	this.term = term;
    	this.correctTerm = correct;
    }
    
    public void setTerm(final String t)          { this.term = t; }
    public String getTerm()                      { return term; }

    public void setCorrectTerm(final String id)  { this.correctTerm = id; }
    public String getCorrectTerm()               { return correctTerm; }

	@Override
	public void createChange() {
		change = term + "|" + correctTerm;
	}

	@Override
	public void decodeChange() {
		try {
			// If the split throws or yields a single token, the error is only logged at debug
			// level, and a field not yet reached keeps its earlier value; a one-token change sets
			// term but leaves correctTerm unchanged.
			String[] toks = ptn_bar.split(change);
			term = toks[0];
			correctTerm = toks[1];
		} catch ( Exception e ) { LOGGER.debug("invalid: " + change); }
	}

}
