/*
 * Holds a synonym link from a term to an imuid and converts it to and from the change string,
 * writing the imuid first and the term second, the reverse of the spelling and stemming order.
 */
package com.selrilin.query.kb.update;

import org.apache.log4j.Logger;

public class UpdateSyn extends Update {
	private static final Logger LOGGER = Logger.getLogger(UpdateSyn.class);
    private String term;
    private String imuid;
    
    public UpdateSyn() { type ="synonym"; }
    
    public UpdateSyn(final String term, final String imuid) {
    	type ="synonym";
    	this.term = term;
    	this.imuid = imuid;
    }
    
    public void setTerm(final String t)          { this.term = t; }
    public String getTerm()                      { return term; }

    public void setImuid(final String id)        { this.imuid = id; }
    public String getImuid()                     { return imuid; }

	@Override
	public void createChange() { change = imuid + "|" + term; }

	@Override
	public void decodeChange() {
		try {
			// Tokens are read in the order createChange writes them; a one-token change sets
			// imuid, leaves term unchanged, and is only logged.
			String[] toks = ptn_bar.split(change);
			imuid = toks[0];
			term = toks[1];
		} catch ( Exception e ) { LOGGER.debug("invalid syn: " + change); }
	}

}
