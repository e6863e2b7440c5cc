/*
 * Runs the co-location tools on a temporary copy of data/colo and data/corpus made before each
 * test and removed after it. The tools are ColoFinder with several flag sets, ColoYahoo and
 * QualifierFinder. One web search stub server serves the whole class. Tests check single lines of
 * the files the tools write under the copy, and the ColoFinder results are matched against one
 * template line.
 */
package com.selrilin.txn.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.stubs.WebSearchStub;
import com.selrilin.txn.TxnTestConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The co-location tools on a copy of data/colo and data/corpus (three *xml texts): targets are the
 * ids of data/colo/target-terms.txt, tested against the concepts of concept_cdc_rank; web counts
 * come from the web search stand-in over data/websearch.
 */
public class ColocationTest {

	/**
	 * Expected ColoFinder line for the insulin and diabetes pair. The %d fills the fourth
	 * tab-separated field: 0 for a plain -corpus run and 1 once -yahoo adds the web count, as the
	 * tests below format it.
	 */
	private static final String INSULIN_DIABETES = "1004\t1001\t3\t%d\tis drug for\tn\tDiabetes\t[T047]\t[Disease or Syndrome]\tdiseases";
	private static HttpServer search;
	private File colo;

	@BeforeClass
	public static void startSearch() throws Exception {
		search = WebSearchStub.start(new String[0]);
	}

	@AfterClass
	public static void stopSearch() {
		search.stop(0);
	}

	@Before
	public void copyData() throws Exception {
		colo = new File(TxnTestConfig.use("colo", "corpus"), "data/colo");
	}

	@After
	public void restore() throws Exception {
		TxnTestConfig.restore();
	}

	private List<String> lines(File dir, String path) throws Exception {
		return Files.readAllLines(new File(dir, path).toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void finderCountsColocationsInTheCorpus() throws Exception {
		ColoFinder.main(new String[] { "-corpus" });
		// insulin is in the sentence, the one before and the one after "diabetes"
		assertTrue(lines(colo, "target/1004-colo.txt").contains(String.format(INSULIN_DIABETES, 0)));
		assertTrue(lines(colo, "colo-map.txt").get(0).startsWith("#concept\timuid"));
	}

	@Test
	public void finderAssignsContexts() throws Exception {
		// The plain -context run follows a -corpus -context run on the same copy. The context file
		// is expected after both, holding the header line and one news line joining three corpus
		// sentences about diabetes.
		ColoFinder.main(new String[] { "-corpus", "-context" });
		ColoFinder.main(new String[] { "-context" });
		assertEquals(Arrays.asList("#colo: " + String.format(INSULIN_DIABETES, 0),
				"news\tPeople with diabetes often feel fatigue. . Insulin helps to control diabetes. . Obesity is a major cause of diabetes. "),
				lines(colo, "target/1004/context/1004-1001-ctx.txt"));
	}

	@Test
	public void finderAddsWebCounts() throws Exception {
		ColoFinder.main(new String[] { "-corpus", "-yahoo" });
		// one page of data/websearch has both insulin and diabetes
		assertTrue(lines(colo, "target/1004-colo.txt").contains(String.format(INSULIN_DIABETES, 1)));
	}

	@Test
	public void yahooCountsTargetsWithTopDiseases() throws Exception {
		ColoYahoo.main(new String[0]);
		List<String> counts = lines(colo, "target-terms.txt.colo");
		assertTrue(counts.contains("Insulin\tDiabetes\t1"));
		assertTrue(counts.contains("Shortness of Breath\tHeart Attack\t1"));
		assertTrue(counts.contains("Obesity\tAsthma\t0"));
	}

	@Test
	public void qualifierFinderWritesAdjectivesOfConcepts() throws Exception {
		QualifierFinder.main(new String[0]);
		// QualifierFinder writes outside data/colo. Two getParentFile steps go from the copied
		// data/colo back to the copy's main directory, whose target/ use created empty.
		List<String> found = lines(colo.getParentFile().getParentFile(), "target/qualifiers/qualifier-contexts.txt");
		assertTrue(found.toString(), found.get(0).startsWith("Severe\tSevere chest pain \tchest pain|"));
	}
}
