/*
 * Runs DataPrep's steps directly on one DataPrep, with an HTTP server from WebSearchStub started
 * once for the class. Each test writes into its own TemporaryFolder folder. The output layout per
 * term is <out>/<term>/<term>_urls, <term>/docs/1_1.html and <term>/<term>_sen.txt.
 * termContextWritesSentences builds the docs folder itself, so it does not depend on the search
 * test or on test order.
 */
package com.selrilin.query.textmining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.stubs.WebSearchStub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DataPrep's modes as its main runs them: -ys (search with the local web search stand-in over
 * data/websearch, then fetch the pages), -tc (term context sentences) and -tx (phrases).
 */
public class DataPrepTest {

	private static HttpServer server;
	private static DataPrep prep;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		server = WebSearchStub.start(new String[0]);
		prep = new DataPrep();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void searchSavesUrlsAndPages() throws Exception {
		File out = tmp.newFolder("out");
		// One search term gives a URL file with exactly one line, ending in the page path. The
		// fetched page is stored as docs/1_1.html.
		prep.prepareDocs(Arrays.asList("asthma"), out.getPath());
		List<String> urls = lines(new File(out, "asthma/asthma_urls"));
		assertEquals(1, urls.size());
		assertTrue(urls.get(0), urls.get(0).endsWith("/docs/asthma.html"));
		String page = lines(new File(out, "asthma/docs/1_1.html")).get(0);
		assertTrue(page, page.contains("<title>Asthma</title>"));
	}

	@Test
	public void termContextWritesSentences() throws Exception {
		File out = tmp.newFolder("out");
		File docs = new File(out, "asthma/docs");
		docs.mkdirs();
		// Copies the page into the layout prepareDocs would produce, so prepareSentences runs
		// without any search.
		Files.copy(new File("data/websearch/asthma.html").toPath(), new File(docs, "1_1.html").toPath());
		prep.prepareSentences(Arrays.asList("asthma"), out.getPath());
		// the page title is a paragraph of its own
		assertEquals(Arrays.asList("Asthma.\t1_1.html", "Asthma is a chronic disease of the lungs. \t1_1.html",
				"During an asthma attack the airways swell and breathing becomes hard. \t1_1.html",
				"A cold or the flu can trigger an asthma attack. \t1_1.html"),
				lines(new File(out, "asthma/asthma_sen.txt")));
	}

	@Test
	public void extractsNounPhrases() throws Exception {
		File in = tmp.newFolder("in");
		Files.write(new File(in, "cold.txt").toPath(),
				"# sense, context, source\nillness\tI have a cold with a runny nose.\tx-1\n".getBytes(StandardCharsets.UTF_8));
		// The "#" header line is expected to be left out of the .phr file. The data line is copied
		// unchanged, and each noun phrase follows on its own line with a leading tab and a
		// trailing space.
		prep.extractPhrases(in.getPath());
		assertEquals(Arrays.asList("illness\tI have a cold with a runny nose.\tx-1", "\ta cold ", "\ta runny nose "),
				lines(new File(in, "cold.txt.phr")));
	}
}
