/*
 * Holds one stopword token whose change string is the token itself, with no separator, so encoding
 * and decoding just copy the value across.
 */
package com.selrilin.query.kb.update;

public class UpdateStopword extends Update {
	public String token;
	
	public UpdateStopword() { type="stopword"; }
	
	public UpdateStopword(final String token) {
		type="stopword";
		this.token = token;
	}
	
	public void setToken(final String t)   { token = t; }
	public String getToken()               { return token; }

	@Override
	public void createChange()  { change = token; }

	@Override
	public void decodeChange()  { token = change; }
}
