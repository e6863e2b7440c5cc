/*
 * Drives the HTML pages of the running web application with GET and POST. These are /query for
 * single queries, /querylist for pasted lists, claims and files, /text for running text, /concept
 * and /xcode. Each test looks for markup fragments of known concepts, such as 1001 Diabetes, 1002
 * Chest Pain, 1006 Heart Attack and 1015 Asthma. userQueryFile writes into user_data_dir and
 * removes its output both before and after it runs.
 */
package com.selrilin.query.remote.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrilin.util.Config;
import com.selrilin.web.WebAppServer;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The pages of QueryServiceServlet in the running web application.
 */
public class QueryServiceServletTest {

	@Test
	public void queryWithEachButton() throws Exception {
		String[] buttons = { "AnalyzeQuery", "AnalyzeQueryIndexing", "AnalyzeQueryIndexingExactly" };
		// buttons[i] pairs with apps[i]: AnalyzeQuery is expected to show app 1,
		// AnalyzeQueryIndexing app 2 and AnalyzeQueryIndexingExactly app 4.
		int[] apps = { 1, 2, 4 };
		for (int i = 0; i < buttons.length; i++) {
			String page = WebAppServer.get("/query?query=chest+pain&" + buttons[i] + "=1");
			assertTrue(page, page.contains("app: " + apps[i] + "<br>"));
			assertTrue(page, page.contains(">1002</a></td>\n\t<td>Chest Pain</td>"));
			assertTrue(page, page.contains("unique full match: true"));
		}
	}

	@Test
	public void emptyQuery() throws Exception {
		String page = WebAppServer.get("/query?query=&AnalyzeQuery=1");
		assertTrue(page, page.contains("name=\"AnalyzeQuery\""));
		// With an empty query the form is still shown, but no match result.
		assertFalse(page, page.contains("full match"));
	}

	@Test
	public void pastedQueryList() throws Exception {
		for (String button : new String[] { "AnalyzeQueryList", "AnalyzeQueryListIndexing" }) {
			// The body is form-encoded, so %0D%0A is CR LF and the pasted list holds two lines,
			// diabetes and asthma.
			String page = WebAppServer.post("/querylist", button + "=1&text=diabetes%0D%0Aasthma");
			assertTrue(page, page.contains(">1001</a> Diabetes<br>"));
			assertTrue(page, page.contains(">1015</a> Asthma<br>"));
		}
	}

	@Test
	public void claim() throws Exception {
		// Here the lines are split by a bare LF. The second line maps to no concept and is
		// expected back in a table cell, followed by "|".
		String page = WebAppServer.post("/querylist", "AnalyzeClaim=1&text=chest+pain%0Aheart+doctor+in+Boston");
		assertTrue(page, page.contains(">1002</a> Chest Pain<br>"));
		assertTrue(page, page.contains("<td>heart doctor in Boston|"));
	}

	@Test
	public void testFile() throws Exception {
		String page = WebAppServer.get("/querylist?f=queries.txt");
		assertTrue(page, page.contains(">1002</a> Chest Pain<br>"));
		assertTrue(page, page.contains("<td>high blood pressure</td>"));
	}

	@Test
	public void userQueryFile() throws Exception {
		File out = new File(Config.getConfig("qe").getValue("user_data_dir"), "queries.txt.cons.txt");
		// Deleting first makes sure the read below sees this run's output, not a file from an
		// earlier run.
		out.delete();
		String page = WebAppServer.post("/querylist", "AnalyzeQueryFile=1&userfilename=queries.txt");
		assertTrue(page, page.contains("concepts written to: " + out.getCanonicalPath()));
		String cons = FileUtils.readFileToString(out, "UTF-8");
		// Each output line is tab-separated: the query, its normalized form, the match kind and
		// the concept id, as in diabetes, diabet, full, 1001.
		assertTrue(cons, cons.startsWith("diabetes\tdiabet\tfull\t1001\t"));
		assertTrue(cons, cons.contains("\nasthma\tasthma\tfull\t1015\t"));
		out.delete();
	}

	@Test
	public void textWithEachButton() throws Exception {
		String[] buttons = { "AnalyzeTextForIndexing", "AnalyzeTextForIndexingAll", "AnalyzeShortTextForLinking",
				"AnalyzeTextForLinking", "AnalyzeTextForLinkingAll" };
		for (String button : buttons) {
			// The text is posted with each button in turn. "chest pain" begins at offset 13 in
			// "Diabetes and chest pain.", and every button must report that offset.
			String page = WebAppServer.post("/text", button + "=1&text=Diabetes+and+chest+pain.");
			assertTrue(button + page, page.contains(">1001</a> Diabetes<br>"));
			assertTrue(button + page, page.contains(">1002</a> Chest Pain<br>"));
			// the char offset of "chest pain" in the text
			assertTrue(button + page, page.contains("</td><td>13 </td>"));
		}
	}

	@Test
	public void concept() throws Exception {
		String page = WebAppServer.get("/concept?imuid=1006");
		assertTrue(page, page.contains("<td>medical name</td><td>Myocardial Infarction</td>"));
		assertTrue(page, page.contains("<tr><td>has parent</td><td><a href=\"?imuid=1026\">1026</a>|Heart Disease"));
	}

	@Test
	public void externalCode() throws Exception {
		String page = WebAppServer.get("/xcode?getCodeConcept=1&txid=6&xcode=410.90");
		assertTrue(page, page.contains("<a href=\"concept?imuid=1006\">1006</a> Heart Attack"));
	}
}
