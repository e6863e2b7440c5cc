/*
 * expandTerm drops the hyphen after "anti" and joins "hep" with the single letter that follows it,
 * leaving the other words as they are.
 */
package com.selrilin.query.kb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TermExpansionTest {

	@Test
	public void joinsDashPrefixAndWordNumber() {
		TermExpansion te = new TermExpansion();
		assertEquals("x antihiv y", te.expandTerm("x anti-hiv y"));
		assertEquals("a hepC sdf", te.expandTerm("a hep C sdf"));
	}
}
