/*
 * Checks text categorisation against a local Zemanta stub server that is started once for the
 * class and stopped after all tests. The TextCat and ZemantaWs mains each read a temporary text
 * file, and their captured standard output must hold the expected category|score list. A form POST
 * to the web application's /text page must render a table row with a category and its score.
 */
package com.selrilin.query.textmining;

import static org.junit.Assert.assertTrue;

import com.selrilin.stubs.ZemantaStub;
import com.selrilin.test.Mains;
import com.selrilin.web.WebAppServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Text categories from the local Zemanta stand-in: the TextCat and ZemantaWs mains and the /text
 * page (CategorizeText), which asks the query service.
 */
public class ZemantaTest {

	private static HttpServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startService() throws Exception {
		server = ZemantaStub.start(new String[0]);
	}

	@AfterClass
	public static void stopService() {
		server.stop(0);
	}

	/**
	 * Runs one of the two mains in this JVM with the file path as its only argument and returns
	 * what it printed. Mains.stdout swaps System.out for a UTF-8 buffer and restores it even when
	 * the main throws.
	 */
	private String runMain(boolean textCat, File file) throws Exception {
		return Mains.stdout(() -> {
			if (textCat) {
				TextCat.main(new String[] { file.getPath() });
			} else {
				ZemantaWs.main(new String[] { file.getPath() });
			}
		});
	}

	private File textFile(String text) throws Exception {
		// TemporaryFolder gives each test a fresh folder, so this fixed name never clashes between
		// tests.
		File f = tmp.newFile("text.txt");
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void textCatMainPrintsCategories() throws Exception {
		File f = textFile("Insulin lowers blood glucose in diabetes. Take the tablet.");
		String out = runMain(true, f);
		assertTrue(out, out.contains("[Top/Health/Conditions_and_Diseases/Endocrine_Disorders/Diabetes|0.8, Top/Health/Pharmacy/Drugs_and_Medications|0.2]"));
	}

	@Test
	public void zemantaWsMainPrintsCategories() throws Exception {
		File f = textFile("The team won the game in the last minute.");
		String out = runMain(false, f);
		assertTrue(out, out.contains("[Top/Sports|1.0]"));
	}

	@Test
	public void categorizeTextPageShowsCategories() throws Exception {
		String page = WebAppServer.post("/text", "CategorizeText=Categorize&text=Asthma+makes+breathing+hard.");
		assertTrue(page, page.contains("<tr><td>Top/Health/Conditions_and_Diseases/Respiratory_Disorders</td><td>1.0</td></tr>"));
	}
}
