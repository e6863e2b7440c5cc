/*
 * Tests the ECL export tools: the line FNVHashGenerator prints, the binary file
 * SynConceptsMapWriter writes, and the CSV files of HealthConceptTool and TermTool.
 * HealthConceptTool and TermTool write into the working directory. So the test starts this class's
 * main in a child JVM whose directory is the temporary folder, then reads the CSV files from
 * there.
 */
package com.selrilin.query.kb.ecl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.ecl.FNVHashGenerator;
import com.selrilin.test.Mains;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ECL export tools. HealthConceptTool and TermTool write into the working directory, so they
 * run in a JVM of their own (this class's main) inside a temporary folder.
 */
public class EclToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the child process: HealthConceptTool on args[0], then TermTool (which exits) */
	public static void main(String[] args) throws Exception {
		// HealthConceptTool runs first on the id file. TermTool exits the JVM, so nothing can
		// follow it.
		HealthConceptTool.main(args);
		TermTool.main(new String[0]);
	}

	@Test
	public void fnvHashesOfAString() throws Exception {
		String printed = Mains.stdout(() -> FNVHashGenerator.main(new String[] {"a"}));
		// FNV-1 of "a": 64 bits af63bd4c8601b7be, 32 bits 050c5d7e
		assertEquals("af63bd4c8601b7be (-5808590958014384194) : 050c5d7e : 84696446 <- a\n", printed);
	}

	@Test
	public void synonymMapToHashFile() throws Exception {
		File map = tmp.newFile("syn.map");
		// Map lines are term, count and ids. The comment and the blank line give no record, and
		// flu with two ids gives two.
		Files.write(map.toPath(), "# map\nflu\t2\t1020\t1024\n\nheart attack\t1\t1006\n".getBytes(StandardCharsets.UTF_8));
		File hashes = new File(tmp.getRoot(), "syn.hash");
		SynConceptsMapWriter.main(new String[] {map.getPath(), hashes.getPath()});
		FNVHashGenerator fnv = FNVHashGenerator.getGenerator();
		// Three records, each an 8-byte long hash plus a 4-byte int id, make 3 × 12 = 36 bytes, in
		// map order.
		assertEquals(36, hashes.length());
		try (DataInputStream in = new DataInputStream(new FileInputStream(hashes))) {
			for (Object[] rec : new Object[][] {{"flu", 1020}, {"flu", 1024}, {"heart attack", 1006}}) {
				// Each hash is taken over the term's UTF-8 bytes alone.
				assertEquals(fnv.hash(((String) rec[0]).getBytes("UTF-8")), in.readLong());
				assertEquals(rec[1], in.readInt());
			}
		}
	}

	@Test
	public void conceptAndTermCsvFiles() throws Exception {
		File dir = tmp.getRoot();
		// 9999 is not a known concept, so only two concept lines are expected.
		Files.write(new File(dir, "ids.txt").toPath(), "1001\n1013\n9999\n".getBytes(StandardCharsets.US_ASCII));
		// The relative "ids.txt" resolves against the child's directory, which is dir.
		Mains.Result r = Mains.finish(Mains.jvm(System.getProperty("maindir"), EclToolsTest.class.getName(), "ids.txt").directory(dir));
		assertEquals(r.out, 0, r.code);

		List<String> concepts = read(dir, "concepts_csv");
		assertEquals(2, concepts.size());
		assertTrue(concepts.get(0), concepts.get(0).startsWith("1001,\"Diabetes\",1,\"Diabetes\",\"Diabetes Mellitus\",\"\",\"diseases\",0,"));
		assertTrue(concepts.get(1), concepts.get(1).startsWith("1013,\"Coronary Artery Bypass Graft\",3,"));
		assertTrue(read(dir, "concept_relations_csv").contains("1001,6,1004,1,10,10,1"));
		assertEquals(Arrays.asList("1001,T047", "1013,T061"), read(dir, "concept_stycodes_csv"));
		assertEquals(Arrays.asList("1013,1025"), read(dir, "concept_components_csv"));
		assertEquals(Arrays.asList("1001,22"), read(dir, "concept_domains_csv"));
		// containsAll lets the file hold other lines besides these.
		assertTrue(read(dir, "term_id_csv").containsAll(Arrays.asList("\"DM\",2", "\"cold\",4")));
		assertTrue(read(dir, "term_pn_csv").containsAll(Arrays.asList("\"cold\",1024,+1,\"fever\"", "\"cold\",1024,-1,\"winter\"")));
	}

	private static List<String> read(File dir, String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
	}
}
