/*
 * Runs the Dmoz and Freebase mains on a temporary copy of data/nht and data/freebase.
 * TxnTestConfig.use makes the copy before each test and restore deletes it after, so the files the
 * tools write never reach the real data directory. Each test reads the written files back as UTF-8
 * lines and checks their counts and sample entries.
 */
package com.selrilin.txn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Dmoz and Freebase as their mains run them, on copies of the DMOZ excerpt (data/nht) and the
 * Freebase lists (data/freebase).
 */
public class DmozFreebaseTest {

	private File main;

	@Before
	public void copyData() throws Exception {
		main = TxnTestConfig.use("nht", "freebase");
	}

	@After
	public void restore() throws Exception {
		TxnTestConfig.restore();
	}

	private List<String> lines(String path) throws Exception {
		return Files.readAllLines(new File(main, path).toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void dmozWritesTopicsAndTopLevels() throws Exception {
		String care = "Top/Health/Conditions_and_Diseases/Cardiovascular_Disorders/Post-Operative_Care";
		// Appends one extra Topic line to the copied structure file before Dmoz runs, so the test
		// can check that a topic added to the input reaches dmoz-categories. Because the file is a
		// copy, the append leaves data/nht untouched.
		Files.write(new File(main, "data/nht/structure.rdf.u8").toPath(), ("<Topic r:id=\"" + care + "\">\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		Dmoz.main(new String[0]);
		List<String> topics = lines("data/nht/dmoz-categories");
		assertEquals(17, topics.size());
		assertTrue(topics.contains("Top/Health/Conditions_and_Diseases/Cardiovascular_Disorders/Heart_Disease/Heart_Attack"));
		assertTrue(topics.contains(care));
		List<String> top = lines("data/nht/dmoz-categories-top");
		assertEquals(11, top.size());
		// at most three levels below Top
		assertEquals(Arrays.asList("Health", "Health\tConditions_and_Diseases", "Health\tConditions_and_Diseases\tCardiovascular_Disorders"),
				top.subList(0, 3));
	}

	@Test
	public void freebaseKeepsTheFirstClassOfATerm() throws Exception {
		Freebase.main(new String[0]);
		List<String> txn = lines("data/freebase/fb-taxonomy.txt");
		assertEquals(15, txn.size());
		assertTrue(txn.contains("Myocardial infarction\t\tdisease"));
		// sport is listed before food
		assertTrue(txn.contains("Squash\t\tsport"));
		// The header line, trailing space included, is compared exactly, followed by the squash
		// entry that carries the Vegetable class.
		assertEquals(Arrays.asList("#ambiguous terms ", "squash\tSquash\t/en/squash_plant\tVegetable"), lines("data/freebase/fb-ambiguous.txt"));
	}
}
