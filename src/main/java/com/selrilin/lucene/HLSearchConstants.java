package com.selrilin.lucene;

import org.apache.lucene.util.Version;

/**
 * Constants shared by the analyzers.
 */
public class HLSearchConstants {

	/**
	 * The Lucene version whose tokenizer behaviour the analyzers ask for; LocationAnalyzer pins
	 * the same one.
	 */
	public static final Version CURRENT_VERSION = Version.LUCENE_29;
}
