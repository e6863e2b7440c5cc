package com.selrilin.query.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.test.Mains;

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
	public void findsSynonymsByWordHead() throws Exception {
		// Copied and sorted, because the lookup's order is not fixed. "cold common" matches
		// because its first word starts with "col".
		List<String> found = new ArrayList<String>(SynonymTypeAheadLookup.getInstance().getMatchedSynonyms("col"));
		Collections.sort(found);
		assertEquals(Arrays.asList("cold", "cold common"), found);
		// the main, in a JVM of its own, starts the KB manager before it loads the map
		String out = Mains.finish(Mains.jvm(System.getProperty("maindir"), SynonymTypeAheadLookup.class.getName())).out;
		// Besides the count, the check requires that no NullPointerException was printed.
		assertTrue(out, out.contains("term=cold, match count=2") && !out.contains("NullPointerException"));
	}
}
