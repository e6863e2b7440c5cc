/*
 * Runs the query engine over the sample KB in two ways: direct calls on the query service that map
 * queries and text to concept ids, and command-line programs started through Mains.run, whose
 * result gives the exit status as code and the captured standard output as out. The class setup
 * writes the input files into one temporary directory that every test shares, and the path, write
 * and read helpers resolve names against it. The setup must therefore run before any test, and
 * later tests add their own outputs and inputs to that same directory.
 */
package com.selrilin.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrilin.test.Mains;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.KBInspector;

/**
 * The local query engine on the sample KB, and the programs that run on it, each called through
 * its main as its users run it (an exit is caught and its status returned).
 */
public class LocalQueryEngineTest {

	/**
	 * Created once per class; it holds q.txt and in/t1.txt, plus every report and output file the
	 * tests write.
	 */
	private static File dir;

	@BeforeClass
	public static void queries() throws Exception {
		// q.txt gets five queries, one per line, and in/ gets a single text file for the -d
		// directory mode of TextParsingTest.
		dir = Files.createTempDirectory("qe-jobs").toFile();
		write("q.txt", "chest pain\ndiabetes treatment\nDM\ndiabetis\nweather forecast\n");
		new File(dir, "in").mkdir();
		write("in/t1.txt", "My father had a heart attack. He takes aspirin for his high blood pressure.\n");
	}

	@Test
	public void sampleQueriesMapToSampleConcepts() throws Exception {
		QueryService qs = QueryEngine.getQueryService();
		// Exactly one concept, 1002, and a full match, unlike "weather forecast" below, which maps
		// to nothing and is not a full match.
		HealthConceptMapper m = qs.getHealthConceptMapperForQuery("chest pain");
		assertEquals(Arrays.asList("1002"), m.getImuids());
		assertTrue(m.isFullMatch());
		assertTrue(qs.getHealthConceptMapperForQuery("diabetes treatment").getImuids()
				.containsAll(Arrays.asList("1001", "1003")));
		// The acronym and the misspelling both resolve to 1001, which is also among the ids of
		// "diabetes treatment".
		assertEquals(Arrays.asList("1001"), qs.getHealthConceptMapperForQuery("DM").getImuids());
		assertEquals(Arrays.asList("1001"), qs.getHealthConceptMapperForQuery("diabetis").getImuids());
		assertEquals(Arrays.asList("1006"), qs.getHealthConceptMapperForQuery("heart attacks").getImuids());
		HealthConceptMapper none = qs.getHealthConceptMapperForQuery("weather forecast");
		assertTrue(none.getImuids().isEmpty());
		assertFalse(none.isFullMatch());
	}

	@Test
	public void optimizedQueryListsItsConceptsByClass() throws Exception {
		QueryServiceImpl qs = (QueryServiceImpl) QueryEngine.getQueryService();
		// optimizeQuery takes the mapped query and a separator; the concepts text ends each
		// concept=..., STY=..., class=... entry with that separator, which is why the checks look
		// for "\n" after the class.
		ExpandedQuery eq = qs.optimizeQuery(qs.mapQuery("aspirin for heart attack"), "\n").getExpandedQuery();
		String concepts = eq.getConcepts();
		assertTrue(concepts, concepts.contains("concept=Heart Attack, STY=") && concepts.contains(", class=diseases\n"));
		assertTrue(concepts, concepts.contains("concept=Aspirin, STY=") && concepts.contains(", class=drugs\n"));
		assertTrue(eq.getRecommendations(), eq.getRecommendations().contains("\nCheck symptoms: <a href=\"/symptomsearch?"));
	}

	@Test
	public void textIsMappedForIndexing() throws Exception {
		QueryServiceImpl qs = (QueryServiceImpl) QueryEngine.getQueryService();
		// In the text mapping, each found concept appears as its id, a tab, then the matched
		// words.
		String ids = qs.getHealthConceptIDsForText("My father had a heart attack. He takes aspirin.").toString();
		assertTrue(ids, ids.contains("1006\theart attack") && ids.contains("1011\taspirin"));
	}

	@Test
	public void queryEngineMainWritesTheMappingOfAFile() throws Exception {
		File out = new File(dir, "q.txt.out");
		out.createNewFile();
		// "-stress 1" runs the file's queries through one cycle, and the run must exit with status
		// 0.
		assertEquals(0, Mains.run(QueryEngine.class, "-f", path("q.txt"), "-stress", "1").code);
		// the file's mapping as one text, the last of the runs that write it
		assertTrue(read(out).contains("term=chest pain normalized=chest pain token=2 offset=1 acronym=false common acronym=false abbr=false homonym=false indexingExcluded=false concepts=1"));
		// without -f the stress test runs the configured test file (query_test_file)
		StringWriter log = new StringWriter();
		// The appender captures the log of the second run only and is removed in finally, so it
		// never collects output from other tests.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(QueryEngine.class).addAppender(appender);
		try {
			Mains.run(QueryEngine.class, "-stress", "1");
		} finally {
			Logger.getLogger(QueryEngine.class).removeAppender(appender);
		}
		// The first cycle over the configured test file must report four queries.
		assertTrue(log.toString(), log.toString().contains("cycle=0 queries=4 "));
	}

	@Test
	public void testDriversPrintTheirMappings() throws Exception {
		// Each driver gets one marker that its standard output must contain, with "-f" pointing
		// the first two at q.txt.
		assertTrue(Mains.run(QueryEngineTest.class, "-f", path("q.txt")).out.contains("[CONCEPT] 1002|null|Chest Pain"));
		assertTrue(Mains.run(QueryParsingTest.class, "-f", path("q.txt")).out.contains("1024=1024 true"));
		assertTrue(Mains.run(QueryConceptMapper.class).out.contains("MAX CONCEPT: Breast Cancer"));
		assertTrue(Mains.run(QueryServiceImpl.class).out.contains("concepts found"));
		assertTrue(Mains.run(com.selrilin.query.kb.ConceptLookup.class).out.contains("1032"));
		assertTrue(Mains.run(TestThreaded.class).out.contains("sequential cycles=1000"));
	}

	@Test
	public void textParsingTestWritesTheConceptsOfEachFile() throws Exception {
		File out = new File(dir, "out");
		out.mkdir();
		// With -d each file of the directory gets a <name>.con file of concepts in the -o
		// directory; -f takes a single file, and no arguments at all ends with status 1.
		assertEquals(0, Mains.run(TextParsingTest.class, "-d", path("in"), "-o", out.getPath()).code);
		String cons = read(new File(out, "t1.txt.con"));
		assertTrue(cons, cons.contains("term=heart attack normalized=attack heart token=3 offset=17"));
		assertTrue(cons, cons.contains("term=high blood pressure normalized=blood high pressur"));
		assertTrue(cons, cons.contains("term=aspirin"));
		assertEquals(0, Mains.run(TextParsingTest.class, "-f", path("in/t1.txt")).code);
		assertEquals(1, Mains.run(TextParsingTest.class).code);
	}

	@Test
	public void conceptTaxonProfilesAConceptAndAClass() throws Exception {
		// Class 1 is the diseases class, as the header of the stats file shows; with -o the
		// concept list and its stats are written as taxon.1 and taxon.1.stats in dir.
		String profile = Mains.run(ConceptTaxon.class, "-id", "1006").out;
		assertTrue(profile, profile.contains("has symptom: 1002|Chest Pain|1; 1017|Shortness of Breath|2;"));
		String cls = Mains.run(ConceptTaxon.class, "-class", "1", "-o", dir.getPath()).out;
		assertTrue(cls, cls.contains("1006|"));
		String stats = read(new File(dir, "taxon.1.stats"));
		assertTrue(stats, stats.startsWith("#diseases\t") && stats.contains("\nHeart Attack\t1006\t"));
		assertTrue(read(new File(dir, "taxon.1")).contains("concept=1006|"));
	}

	@Test
	public void kbInspectorWritesItsReports() throws Exception {
		File out = new File(dir, "insp");
		out.mkdir();
		// -amb writes the query and index ambiguity reports.
		Mains.run(KBInspector.class, "-amb", "-o", out.getPath());
		assertTrue(new File(out, "amb-terms-query.txt").exists());
		assertTrue(new File(out, "amb-terms-index.txt").exists());
		// "attack" is no configured stop word; without it "heart attack" is as ambiguous as "heart"
		write("stw.txt", "attack\n");
		Mains.run(KBInspector.class, "-stw", path("stw.txt"), "-o", out.getPath());
		assertTrue(read(new File(out, "stopword-amb-term-query.txt")).startsWith("attack\theart\t"));
		Mains.run(KBInspector.class, "-o", out.getPath());
		assertTrue(new File(out, "preserved-drugnames.txt").exists());
	}

	@Test
	public void otherKbMainsRunOnTheSampleData() throws Exception {
		// Each of these programs runs with no arguments and must exit with status 0; the class
		// name as the message tells which one failed.
		Class<?>[] mains = { com.selrilin.query.kb.TaxonomyMod.class, com.selrilin.query.kb.TermManager.class,
				com.selrilin.query.kb.KBManager.class, com.selrilin.query.kb.StopwordMgr.class,
				com.selrilin.query.kb.SpellingCorrectionMgr.class, com.selrilin.query.kb.update.UpdateTables.class,
				com.selrilin.query.kb.NegativeConceptTaxonAndMap.class, TextConceptMapper.class, Text2Concepts.class };
		for (Class<?> c : mains) {
			assertEquals(c.getName(), 0, Mains.run(c).code);
		}
	}

	private static String path(String name) {
		return new File(dir, name).getPath();
	}

	private static void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
