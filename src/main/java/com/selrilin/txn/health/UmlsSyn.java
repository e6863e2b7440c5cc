/*
 * Declares an empty class holding only a logger and a no-argument constructor.
 */
package com.selrilin.txn.health;

import org.apache.log4j.Logger;

public class UmlsSyn {

	private static final Logger LOGGER = Logger.getLogger(UmlsSyn.class);

	public UmlsSyn() {
	}
}
