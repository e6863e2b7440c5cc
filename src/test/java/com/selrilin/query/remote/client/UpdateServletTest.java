/*
 * Exercises the update pages against the live KB shared with the other tests. These cover
 * synonyms, spelling and stemming corrections, stopwords, term types and the list of recorded
 * updates. Each test adds an entry, checks its effect through /query or the page reply, then
 * deletes it and checks that the effect is gone. stopword, stemmingCorrection and
 * listSetStatusAndRemove do their delete in a finally block, so it still runs when an assertion
 * fails.
 */
package com.selrilin.query.remote.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrilin.web.WebAppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The update pages of the running web application. They change the live KB of the test JVM, so
 * each test undoes its change, and the words are chosen so that the synonyms re-added under a
 * changed analyzer map to the concept they mapped to before (diabetes mellitus: 1001).
 */
public class UpdateServletTest {

	@BeforeClass
	public static void loadKB() throws Exception {
		// the update pages edit the KB that the first mapping loads
		WebAppServer.get("/query?query=diabetes&AnalyzeQuery=1");
	}

	private static String query(String q) throws Exception {
		// The query goes into the URL as given, so callers write spaces as "+", as in
		// "diabetes+mellitus".
		return WebAppServer.get("/query?AnalyzeQuery=1&query=" + q);
	}

	@Test
	public void synonym() throws Exception {
		String page = WebAppServer.post("/update-syn", "act=add&term=cardialgia&imuid=1002");
		// The reply is HTML-escaped, so the quotes around the term come back as &quot;.
		assertTrue(page, page.contains("added synonym: &quot;cardialgia&quot; for imuid 1002"));
		assertTrue(query("cardialgia").contains(">1002</a></td>\n\t<td>Chest Pain</td>"));

		page = WebAppServer.post("/update-syn", "act=delete&term=cardialgia");
		assertTrue(page, page.contains("deleted synonym: cardialgia"));
		// After the delete, the term is expected to map to no concept at all, not merely to a
		// different one.
		assertFalse(query("cardialgia").contains(">1002</a>"));
	}

	@Test
	public void spellingCorrection() throws Exception {
		String page = WebAppServer.post("/update-spell", "act=add&term=asthmaa&correct=asthma");
		assertTrue(page, page.contains("added spelling correction: asthmaa =&gt; asthma"));
		assertTrue(query("asthmaa").contains(">1015</a></td>\n\t<td>Asthma</td>"));

		page = WebAppServer.post("/update-spell", "act=delete&term=asthmaa");
		assertTrue(page, page.contains("deleted spelling correction: asthmaa"));
		assertFalse(query("asthmaa").contains(">1015</a>"));
	}

	@Test
	public void termType() throws Exception {
		// The term goes in as encterm. Its type list should read [7] after the add and [] after
		// the removal below.
		String page = WebAppServer.post("/update-termtype", "act=add&encterm=asthma&termtype=7");
		assertTrue(page, page.contains("added termtype: 7"));
		assertTrue(page, page.contains("types of \"asthma\": [7]"));

		// This page removes with act=del, while the synonym, spelling, stopword and stem pages use
		// act=delete.
		page = WebAppServer.post("/update-termtype", "act=del&encterm=asthma&termtype=7");
		assertTrue(page, page.contains("removed termtype: 7"));
		assertTrue(WebAppServer.get("/update-termtype?term=asthma").contains("types of \"asthma\": []"));
	}

	@Test
	public void stopword() throws Exception {
		String page = WebAppServer.post("/update-stopword", "act=add&term=mellitus");
		try {
			assertTrue(page, page.contains("added stopword: mellitus"));
			// With mellitus as a stopword, only "diabet" is left after normalizing. Once it is
			// removed, the query reads "diabet mellitu", which shows the default stem of mellitus.
			assertTrue(query("diabetes+mellitus").contains("normalized: diabet<br>"));
		} finally {
			page = WebAppServer.post("/update-stopword", "act=delete&term=mellitus");
		}
		assertTrue(page, page.contains("deleted stopword: mellitus"));
		assertTrue(query("diabetes+mellitus").contains("normalized: diabet mellitu<br>"));
	}

	@Test
	public void stemmingCorrection() throws Exception {
		// Replaces the default stem "mellitu" with "mellit". The query below must still map to
		// concept 1001 with the changed stem.
		String page = WebAppServer.post("/update-stem", "act=add&term=mellitus&stem=mellit");
		try {
			assertTrue(page, page.contains("added stemming correction: mellitus =&gt; mellit"));
			String result = query("diabetes+mellitus");
			assertTrue(result, result.contains("normalized: diabet mellit<br>"));
			assertTrue(result, result.contains(">1001</a></td>\n\t<td>Diabetes</td>"));
		} finally {
			page = WebAppServer.post("/update-stem", "act=delete&term=mellitus");
		}
		assertTrue(page, page.contains("deleted stemming correction: mellitus"));
		assertTrue(query("diabetes+mellitus").contains("normalized: diabet mellitu<br>"));
	}

	@Test
	public void listSetStatusAndRemove() throws Exception {
		WebAppServer.post("/update-syn", "act=add&term=stenocardia&imuid=1002");
		try {
			String page = WebAppServer.get("/update");
			// A newly added synonym appears in the list as type, action, imuid|term and status,
			// with status "new".
			assertTrue(page, page.contains("<td>synonym</td><td>add</td><td>1002|stenocardia</td><td>new</td>"));

			// the page sends the change URL-encoded once more
			String change = "&type=synonym&action=add&change=1002%257Cstenocardia";
			page = WebAppServer.post("/update", "act=setstatus&status=done" + change);
			assertTrue(page, page.contains("updated status for: 1002|stenocardia"));
			assertTrue(page, page.contains("<td>synonym</td><td>add</td><td>1002|stenocardia</td><td>done</td>"));

			// The remove request reuses the same type, action and change fields that identified
			// the entry when its status was set.
			page = WebAppServer.post("/update", "act=remove" + change);
			assertTrue(page, page.contains("removed update: 1002|stenocardia"));
			assertFalse(page, page.contains("<td>1002|stenocardia</td>"));
		} finally {
			WebAppServer.post("/update-syn", "act=delete&term=stenocardia");
		}
	}
}
