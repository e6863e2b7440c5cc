/*
 * Runs the KB build tools in separate JVMs on a temporary copy of the main directory and checks
 * what they write into its data/qekb. copyMainDir builds that copy once per class: config/ comes
 * from Mains.config and data/qekb is copied over. Every test starts its tool through run, with the
 * copy as both main directory and working directory. The tests delete or move maps out of kbdir so
 * that a tool rebuilds them. Since the copy is shared, whatever one test leaves in kbdir is what
 * the next test finds.
 */
package com.selrilin.query.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.QueryEngine;
import com.selrilin.test.Mains;
import com.selrilin.test.Mains.Result;

/**
 * The KB build tools, each run as its users run it: in a JVM of its own, here on a copy of the main
 * directory (config/ and data/qekb), since they write into kb_dir and end with System.exit.
 */
public class KBBuilderTest {

	/**
	 * The temporary main directory; kbdir is its data/qekb.
	 */
	private static File main;
	private static File kbdir;

	@BeforeClass
	public static void copyMainDir() throws Exception {
		// The maindir system property must be set, or new File(null) throws NullPointerException.
		File from = new File(System.getProperty("maindir"));
		main = Files.createTempDirectory("kb-main").toFile();
		kbdir = new File(main, "data/qekb");
		// config/ is written fresh for the qe configuration instead of being copied, while
		// data/qekb is copied in full.
		Mains.config(new File(main, "config"), "qe");
		FileUtils.copyDirectory(new File(from, "data/qekb"), kbdir);
	}

	@Test
	public void mapBuildsTheSynonymAndLinkerMapsFromTheDatabase() throws Exception {
		// Both maps are removed first, because -map leaves existing maps in kbdir untouched.
		new File(kbdir, "synonym-concept.map").delete();
		new File(kbdir, "linker-concept.map").delete();
		File out = Files.createTempDirectory("kb-amb").toFile();
		// The directory argument receives synonym-concept.map.amb, while the maps themselves go
		// into kbdir.
		Result r = run("com.selrilin.query.kb.KBBuilder", "-map", out.getPath());
		assertEquals(r.out, 0, r.code);
		String map = read(new File(kbdir, "synonym-concept.map"));
		// Map lines are term, count and ids. The surrounding newlines make each check match a
		// whole line, and "attack heart" shows the tokens after normalizing and sorting.
		assertTrue(map, map.contains("\nchest pain\t1\t1002\n"));
		assertTrue(map, map.contains("\ndmacrnm\t1\t1001\n"));
		assertTrue(map, map.contains("\nattack heart\t1\t1006\n"));
		assertTrue(read(new File(kbdir, "linker-concept.map")).contains("\nattack heart\t1\t1006\n"));
		assertTrue(new File(out, "synonym-concept.map.amb").exists());
		assertTrue(new File(kbdir, "version").exists());

		// the maps in kb_dir are not overwritten
		Result again = run("com.selrilin.query.kb.KBBuilder", "-map", out.getPath());
		// The map is unchanged byte for byte, and the tool's output reports that it exists.
		assertEquals(map, read(new File(kbdir, "synonym-concept.map")));
		assertTrue(again.out, again.out.contains("exists"));
	}

	@Test
	public void createOfEachMapWritesItIntoItsDirectory() throws Exception {
		File out = Files.createTempDirectory("kb-create").toFile();
		// The map is moved out so that -create has to write it again. The rename result is not
		// checked.
		new File(kbdir, "synonym-concept.map").renameTo(new File(out, "saved.map"));
		Result syn = run("com.selrilin.query.kb.SynonymConceptMap", "-create", out.getPath());
		assertEquals(syn.out, 0, syn.code);
		assertTrue(read(new File(kbdir, "synonym-concept.map")).contains("\ncold common\t1\t1024\n"));

		new File(kbdir, "linker-concept.map").renameTo(new File(out, "saved-linker.map"));
		Result linker = run("com.selrilin.query.kb.LinkerConceptMap", "-create", out.getPath());
		assertEquals(linker.out, 0, linker.code);
		String map = read(new File(kbdir, "linker-concept.map"));
		assertTrue(map, map.contains("\ncold common\t1\t1024\n"));
		// health-syn-exclusion.txt keeps "therapy" of 1003 out
		assertTrue(map, map.contains("\ntreatment\t1\t1003\n") && !map.contains("therapi"));
	}

	@Test
	public void queryEngineRunsOnTheCacheThatMapcacheFilled() throws Exception {
		new File(kbdir, "synonym-concept.map").delete();
		new File(kbdir, "linker-concept.map").delete();
		Result build = run("com.selrilin.query.kb.KBBuilder", "-mapcache",
				Files.createTempDirectory("kb-amb").toString());
		assertEquals(build.out, 0, build.code);
		// -mapcache also fills cache/synconmap.data and writes taxon.out next to the maps.
		assertTrue(new File(kbdir, "cache/synconmap.data").exists());
		assertTrue(read(new File(kbdir, "taxon.out")).contains("1006\tHeart Attack\t1\t"));

		// The child reads config with ehcache turned on. The finally block writes the plain config
		// back so later tests run without it.
		Mains.config(new File(main, "config"), "qe", "ehcache.enabled=true");
		try {
			// Starts this class's own main in the child JVM, where it maps each argument.
			Result engine = run(KBBuilderTest.class.getName(), "chest pain", "DM", "weather forecast");
			assertTrue(engine.out, engine.out.contains("useCache=true"));
			assertTrue(engine.out, engine.out.contains("chest pain=[1002]"));
			assertTrue(engine.out, engine.out.contains("DM=[1001]"));
			assertTrue(engine.out, engine.out.contains("weather forecast=[]"));
		} finally {
			Mains.config(new File(main, "config"), "qe");
		}
	}

	@Test
	public void mapWithoutADirectoryPrintsTheUsage() throws Exception {
		// With no directory after -map, the tool exits with a non-zero code and prints its usage.
		Result r = run("com.selrilin.query.kb.KBBuilder", "-map");
		assertNotEquals(0, r.code);
		assertTrue(r.out, r.out.contains("usage: KBBuilder"));
	}

	/** The query engine in its own JVM: maps each argument and prints its concept ids. */
	public static void main(String[] args) throws Exception {
		for (String q : args) {
			HealthConceptMapper m = QueryEngine.getQueryService().getHealthConceptMapperForQuery(q);
			// Prints lines such as "chest pain=[1002]", which the parent test searches for.
			System.out.println(q + "=" + m.getImuids());
		}
		// Ends the child explicitly with 0, which is the exit code the parent checks.
		System.exit(0);
	}

	/** the main class and its arguments */
	private static Result run(String... cmd) throws Exception {
		// The working directory is the copy, so relative paths inside the tools resolve there.
		return Mains.finish(Mains.jvm(main.getPath(), cmd).directory(main));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
