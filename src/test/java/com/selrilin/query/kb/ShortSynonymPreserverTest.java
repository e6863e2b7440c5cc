/*
 * check on "abcd d 617 wxyz" replaces the short token and its number with _d_617_.
 */
package com.selrilin.query.kb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShortSynonymPreserverTest {

	@Test
	public void preservesShortSynonym() {
		assertEquals("_d_617_", new ShortSynonymPreserver().check("abcd d 617 wxyz").getReplacedText());
	}
}
