package com.selrilin.query.kb;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Type-ahead lookups against the synonym map in data/qekb.
 */
public class SynonymTypeAheadLookupTest {

	@Test
	public void findsSynonymsByWordHead() {
		List<String> found = new ArrayList<String>(SynonymTypeAheadLookup.getInstance().getMatchedSynonyms("col"));
		Collections.sort(found);
		assertEquals(Arrays.asList("cold", "cold common"), found);
	}
}
