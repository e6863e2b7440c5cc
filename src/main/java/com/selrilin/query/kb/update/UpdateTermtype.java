package com.selrilin.query.kb.update;

import org.apache.log4j.Logger;

/**
 * Term type update encoded as "termtype|term", with the number first.
 */
public class UpdateTermtype extends Update {
	private static final Logger LOGGER = Logger.getLogger(UpdateTermtype.class);
	private String term;
	private int  termtype; 
	
	public UpdateTermtype() { type ="termtype"; }
	
	public UpdateTermtype(final String token) {
		type ="termtype";
		term = token;
	}
	
	public void setTerm(final String t)          { this.term = t; }
	public String getTerm()                      { return term; }


	public void setTermtype(int t)      {  termtype = t;  }
	public int  getTermtype()           {  return termtype; }

	@Override
	public void createChange()  { change = termtype + "|" + term; }

	@Override
	public void decodeChange() {
		try {
			String[] toks = ptn_bar.split(change);
			termtype = Integer.parseInt(toks[0]);
			term = toks[1];
		} catch ( Exception e ) { LOGGER.debug("invalid term type: " + change); }
	}

}
