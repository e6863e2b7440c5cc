/*
 * Stand-in for the client of Zelda, the maker's linguistic server (used for French text), which
 * can't be had. The stand-in tokenizer (com.selrilin.zelda.lucene.XeldaTokenizer) works locally,
 * so the service is always available.
 */
package com.selrilin.zelda.client;

public class ZeldaClient {

	public static boolean isZeldaAvailable() {
		return true;
	}
}
