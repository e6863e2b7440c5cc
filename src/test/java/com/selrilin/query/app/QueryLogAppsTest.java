/*
 * Runs the query-log analyses of ConAnalysis, SAanalysis, BnrAnalysis, StyAnalysis and
 * ConAnalysisOnly on tiny query files against the sample KB. The query service is started once
 * before any test. Each test writes its inputs into its temporary folder with write. It then reads
 * either an output file it passed in or one named by appending a suffix such as ".sel.txt" to the
 * input path. ConAnalysisOnly prints instead, and its standard output is captured with
 * Mains.stdout.
 */
package com.selrilin.query.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.query.QueryEngine;

import com.selrilin.test.Mains;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The query-log analyses of the app package on small query files, with the sample KB; each writes
 * next to its input, here in a temporary folder.
 */
public class QueryLogAppsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() {
		// Started once per class, so the KB is loaded before the first analysis runs.
		QueryEngine.getQueryService();
	}

	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Used with paths built by string concatenation, such as queries + ".sel.txt", where File's
	 * toString gives its path.
	 */
	private static List<String> lines(String path) throws Exception {
		return lines(new File(path));
	}

	@Test
	public void conAnalysisConcepts() throws Exception {
		File out = tmp.newFile("out.txt");
		new ConAnalysis().findConcepts(write("q.txt", "diabetes\t10\nxyzzy foo\t2\n"), out);
		List<String> lines = lines(out);
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("diabetes\t10\tdiabet\tfull\t1001\tDiabetes Mellitus\t[T047]\tdiabet|"));
		// An unmapped query keeps its text and count, followed by six empty columns.
		assertEquals("xyzzy foo\t2\t\t\t\t\t\t", lines.get(1));
	}

	@Test
	public void conAnalysisKValues() throws Exception {
		File out = tmp.newFile("out.txt");
		new ConAnalysis().findConceptsKvalues(write("q.txt", "1\tdiabetes\n2\tcold\nonly\n"), out);
		// The line "only" has no tab and yields no output line, so three input lines give two.
		assertEquals(Arrays.asList("1\tdiabetes\t1001|Diabetes\tChronic Conditions\tnull", "2\tcold\t1024|Common Cold\t\t"), lines(out));
	}

	@Test
	public void conAnalysisUniqueQueries() throws Exception {
		File out = tmp.newFile("out.txt");
		// "Diabetes" with 10 and "DIABETES" with 4 merge under the stem diabet as 14. "chest pain"
		// has no count and counts as 1. xyzzy is written stemmed as xyzzi with "no".
		new ConAnalysis().analyzeUniqueQueryConcepts(write("q.txt", "Diabetes\t10\nxyzzy\t12\nchest pain\nDIABETES\t4\n"), out);
		List<String> lines = lines(out);
		assertEquals(3, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("diabet\t14\tfull\t1001\t1001|Diabetes Mellitus|Diabetes|"));
		assertEquals("xyzzi\t12\tno", lines.get(1));
		assertTrue(lines.get(2), lines.get(2).startsWith("chest pain\t1\tfull\t1002\t1002|"));
	}

	@Test
	public void filterQueriesOfListedSites() throws Exception {
		File filter = write("sites.txt", "Spam-Site\tblocked\n");
		// Site matching ignores case and the leading space, so the " spam-site" line is dropped.
		// "flu", which has no site column, is dropped as well.
		File queries = write("q.txt", "diabetes\t10\tsite-a\nchest pain\t5\t spam-site\nflu\t3\nxx\t1\tsite-b\n");
		List<String> kept = Arrays.asList("diabetes\t10\tsite-a", "xx\t1\tsite-b");
		new ConAnalysis().filterQueries(queries.getPath(), filter.getPath());
		assertEquals(kept, lines(queries + ".sel.txt"));
		// The file is deleted so the second check sees a file that SAanalysis wrote itself, not
		// the one ConAnalysis left behind.
		Files.delete(new File(queries + ".sel.txt").toPath());
		new SAanalysis().filterQueries(queries.getPath(), filter.getPath());
		assertEquals(kept, lines(queries + ".sel.txt"));
	}

	@Test
	public void stipulationsOfTheMappedConcepts() throws Exception {
		File queries = write("q.txt", "insulin\t3\ndiabetes\t10\nchest pain\t5\nxyzzy\t1\n");
		new SAanalysis().analyzeStipulations(queries.getPath(), 0, 10500);
		// Results are split by how well each query matched: full, partial and none each go to
		// their own suffix file.
		List<String> full = lines(queries + ".full.stips.txt");
		assertEquals(4, full.size());
		assertTrue(full.contains("chest pain\t5\tfull\t1002\tChest Pain\thlc_stipulated\thlc-1002\tChest pain\t\t/content/hlc/1002"));
		assertTrue(full.contains("insulin\t3\tfull\t1004\tInsulin\tmultum_stipulated\tmultum-1004\tInsulin\tInsulin lowers blood sugar.\t/content/multum/1004"));
		String adam = null;
		// Keeps the last line that carries adam_stipulated.
		for (String line : full) {
			if (line.contains("\tadam_stipulated\t")) adam = line;
		}
		assertTrue(adam, adam.startsWith("diabetes\t10\tfull\t1001\tDiabetes\tadam_stipulated\tadam-1001\tDiabetes & blood sugar\tDiabetes is a disease"));
		// the snippet keeps three sentences of the summary
		assertTrue(adam, adam.contains("builds up in the blood.") && !adam.contains("Type 1") && adam.endsWith("\t/content/adam/1001"));
		assertEquals(0, lines(queries + ".partial.stips.txt").size());
		assertEquals(Arrays.asList("xyzzy\t1\tno"), lines(queries + ".no.stips.txt"));
	}

	@Test
	public void bnrOfConcepts() throws Exception {
		// 9999 produces no line, and 1026 gives one line per child. The lines are sorted before
		// the check because their order is not fixed.
		File concepts = write("c.txt", "1026\n9999\n");
		new BnrAnalysis().analyzeConceptFile(concepts.getPath());
		List<String> bnr = lines(concepts + ".bnr.txt");
		Collections.sort(bnr);
		assertEquals(2, bnr.size());
		assertTrue(bnr.get(0), bnr.get(0).startsWith("1026\tHeart Disease\t[N]\t1005\tHigh Blood Pressure\tis parent of\t2\t8\t1005|"));
		assertTrue(bnr.get(1), bnr.get(1).startsWith("1026\tHeart Disease\t[N]\t1006\tHeart Attack\tis parent of\t1\t9\t1006|"));
	}

	@Test
	public void bnrOfQueries() throws Exception {
		File queries = write("q.txt", "diabetes\t10\nxyzzy\n");
		new BnrAnalysis().analyzeQuerytFile(queries.getPath());
		// Each query gets a summary line with 0 in the fourth column, then one line per mapped
		// concept. xyzzy, which has no count, is written with count 1 and match "none".
		List<String> cons = lines(queries + ".con.txt");
		assertEquals(3, cons.size());
		assertEquals("diabetes\t10\tfull\t0\tdiabet", cons.get(0));
		assertTrue(cons.get(1), cons.get(1).startsWith("diabetes\t10\tfull\t1\tdiabet|diabet|1|1001|"));
		assertEquals("xyzzy\t1\tnone\t0\txyzzi", cons.get(2));
		List<String> bnr = lines(queries + ".bnr.txt");
		Collections.sort(bnr);
		assertEquals(4, bnr.size());
		assertTrue(bnr.toString(), bnr.get(0).startsWith("1001\tDiabetes\t[R]\t1003\tTreatment\thas treatment procedure\t1\t3\t1003|"));
		assertTrue(bnr.toString(), bnr.get(1).startsWith("1001\tDiabetes\t[R]\t1004\tInsulin\thas drug\t1\t10\t1004|"));
	}

	@Test
	public void styClassesOfQueries() throws Exception {
		// The count comes first here. The non-numeric count "x" is written as 1, and "lonely",
		// which has no tab, gives no line.
		File queries = write("q.txt", "10\tdiabetes\n4\tinsulin\n3\tcardiology\n2\tchest pain\n1\theart\nx\txyzzy\nlonely\n");
		new StyAnalysis().analyzeQuerytFile(queries.getPath());
		assertEquals(Arrays.asList("10\tdiabetes\tfull\t|DNC\tDiabetes|1001\t", "4\tinsulin\tfull\t|DRUG\tInsulin|1004\t",
				"3\tcardiology\tfull\t|DR\tCardiology|1019\t", "2\tchest pain\tfull\t|SYMP\tChest Pain|1002\t",
				"1\theart\tfull\t|OTHER:anatomy\tHeart|1025\t", "1\txyzzy\tnone\t\t"), lines(queries + ".sty.txt"));
	}

	@Test
	public void conAnalysisOnlyTokens() throws Exception {
		File text = write("t.txt", "High blood pressure\nthe heart\n");
		// Runs once on a string argument and once with -f on a file of lines. Each text is printed
		// quoted, with its token count and its sorted stems. Words such as "and" and "the" are
		// dropped, and "pains" becomes "pain".
		String printed = Mains.stdout(() -> {
			ConAnalysisOnly.main(new String[] {"Chest pains and DIABETES!"});
			ConAnalysisOnly.main(new String[] {"-f", text.getPath()});
		});
		assertEquals("\"Chest pains and DIABETES!\"\t3\t\t\"chest\"\t\"diabet\"\t\"pain\"\n"
				+ "\"High blood pressure\"\t3\t\t\"blood\"\t\"high\"\t\"pressur\"\n"
				+ "\"the heart\"\t1\t\t\"heart\"\n", printed);
	}
}
