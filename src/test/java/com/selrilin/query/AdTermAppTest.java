/*
 * Runs three AdTermApp file reports against the sample KB and checks the sibling file each one
 * writes. Each output file is named by appending a suffix to the input path, and the lines helper
 * reads it back. One AdTermApp is shared by all tests and is built once, after the query service
 * has started. Each test writes its input to in.txt in a temporary folder that is fresh for that
 * test.
 */
package com.selrilin.query;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AdTermApp -adterm, -filter and -choice on small files; concepts count only when they are in the
 * all_stipulated table (1001, 1002, 1004, 1005, 1006, 1026).
 */
public class AdTermAppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static AdTermApp app;

	@BeforeClass
	public static void start() {
		// Called for its effect alone, with the result dropped, so the query service is running
		// before AdTermApp is constructed.
		QueryEngine.getQueryService();
		app = new AdTermApp();
	}

	/**
	 * Every call writes the same name, in.txt, so a test can hold only one input at a time.
	 */
	private File write(String text) throws Exception {
		File file = new File(tmp.getRoot(), "in.txt");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * The output path is the input path plus ext, so in.txt with ".concepts.txt" is read from
	 * in.txt.concepts.txt.
	 */
	private static List<String> lines(File in, String ext) throws Exception {
		return Files.readAllLines(new File(in.getPath() + ext).toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void stipulatedConceptsContainingEachTerm() throws Exception {
		File in = write("insulin\t\theart\n");
		app.findHealthConceptsContainingTerm(in);
		List<String> out = lines(in, ".concepts.txt");
		int heart = out.indexOf("TERM: heart");
		// The first two output lines are not checked. Term blocks are separated by blank lines,
		// and the empty field between the two tabs gets no TERM block of its own.
		assertEquals(Arrays.asList("", "TERM: insulin", "1004\tInsulin", ""), out.subList(2, heart));
		// Heart (1025) has no stipulation
		assertEquals("[1006\tHeart Attack, 1026\tHeart Disease]", new TreeSet<String>(out.subList(heart + 1, out.size())).toString());
	}

	@Test
	public void filterKeepsStipulatedImuids() throws Exception {
		// The input mixes a comment, tab and space separators, a blank line and a leading space.
		// The comment and blank line are kept as they are, and only 1003, which is not stipulated,
		// is dropped.
		File in = write("# imuids\n1001\tDiabetes\n1003 Treatment\n\n 1006 Heart Attack\n");
		app.filterImuidFile(in);
		assertEquals(Arrays.asList("# imuids", "1001\tDiabetes", "", "1006 Heart Attack"), lines(in, ".filtered"));
	}

	@Test
	public void choiceZonesWithAllDescendants() throws Exception {
		// an imuid unknown to the taxonomy is skipped, and the report goes on
		File in = write("#zone\timuid\tname\nheart\t1026\tHeart Disease\nheart\t9999\tUnknown\nsugar\t1001\tDiabetes\n");
		app.createChoiceZoneChildrenReport(in);
		List<String> out = lines(in, ".child");
		assertEquals("#choice-zone\tIMUID\tCFN", out.get(0));
		// Zone heart on 1026 expands to 1026 plus its descendants 1005 and 1006. The set sorts
		// them, so their written order does not matter.
		assertEquals("[heart\t1005\tHigh Blood Pressure, heart\t1006\tHeart Attack, heart\t1026\tHeart Disease]",
				new TreeSet<String>(out.subList(1, 4)).toString());
		assertEquals("sugar\t1001\tDiabetes", out.get(4));
		// Five lines: the header, three heart lines and one sugar line, with nothing for 9999.
		assertEquals(5, out.size());
	}
}
