/*
 * Declares only a class logger and has no other members.
 */
package com.selrilin.txn.rel;

import org.apache.log4j.Logger;

public class RelExtract {
    
	private static final Logger LOGGER = Logger.getLogger(RelExtract.class);

}
