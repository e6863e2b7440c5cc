package com.selrilin.query.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.query.QueryEngine;
import com.selrilin.query.rule.RuleServiceImpl;

import com.selrilin.test.Mains;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The self-test mains of the decomposers and of the rule service, with the sample KB loaded.
 */
public class DecomposerMainsTest {

	/**
	 * Runs once for the class, so the mains below find the sample KB already loaded in this JVM.
	 */
	@BeforeClass
	public static void start() {
		QueryEngine.getQueryService();
	}

	@Test
	public void subqueriesByPositionAndSize() throws Exception {
		String out = Mains.stdout(() -> QueryDecomposer.main(new String[0]));
		// "x y z 1": the subqueries starting at each position, then each of them on a line
		assertTrue(out, out.contains("\n[z, z 1]\n[1]\n"));
		assertTrue(out, out.contains("\nz\nz 1\n1\n"));
		// in a JVM of its own, the main starts the KB manager before it loads the taxonomy and map
		out = Mains.finish(Mains.jvm(System.getProperty("maindir"), QueryDecomposer.class.getName())).out;
		// The same lines as in-process; the start order noted above is what keeps a
		// NullPointerException out of the output.
		assertTrue(out, out.contains("\n[z, z 1]\n[1]\n") && !out.contains("NullPointerException"));
	}

	@Test
	public void indexingConceptsOfThreeQueries() throws Exception {
		String out = Mains.stdout(() -> IndexerQueryDecomposer.main(new String[0]));
		// Each pass prints one count per query (0, 0, 1), and the exact match pass prints the same
		// block again after its header line.
		String concepts = "0 concepts found.\n0 concepts found.\n1 concepts found.\n\thigh blood pressur\n";
		assertEquals(concepts + "Using the exact match version...\n\n" + concepts, out);
	}

	@Test
	public void ruleServicePrintsNoRule() throws Exception {
		// isAmbiguousCommonTerm always answers false, so no rule is ever applied
		assertEquals("", Mains.stdout(() -> RuleServiceImpl.main(new String[0])));
	}
}
