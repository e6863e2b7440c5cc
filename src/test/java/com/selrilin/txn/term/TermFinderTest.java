/*
 * Runs TermFinder's main on a temporary copy of data/corpus that TxnTestConfig sets up before the
 * test and removes after it. The test then checks target/terms/stem-terms.txt under the copy for
 * stem-to-word lines and for a line that starts with the stem and an id.
 */
package com.selrilin.txn.term;

import static org.junit.Assert.assertTrue;

import com.selrilin.txn.TxnTestConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * TermFinder as its main runs it, over a copy of the corpus in data/corpus.
 */
public class TermFinderTest {

	private File main;

	@Before
	public void copyData() throws Exception {
		main = TxnTestConfig.use("corpus");
	}

	@After
	public void restore() throws Exception {
		TxnTestConfig.restore();
	}

	@Test
	public void writesTheWordsOfEachSynonym() throws Exception {
		TermFinder.main(new String[0]);
		List<String> terms = Files.readAllLines(new File(main, "target/terms/stem-terms.txt").toPath(), StandardCharsets.UTF_8);
		// "diabetes." and "diabetes" are expected as separate lines under the same stem diabet.
		assertTrue(terms.toString(), terms.contains("diabet\tdiabetes."));
		assertTrue(terms.contains("diabet\tdiabetes"));
		assertTrue(terms.contains("insulin\tInsulin"));
		assertTrue(terms.toString(), terms.stream().anyMatch(t -> t.startsWith("diabet\t1001\t1001|")));
	}
}
