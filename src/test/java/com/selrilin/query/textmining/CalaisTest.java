/*
 * Starts an HTTP server from CalaisStub once for all tests and stops it afterwards. CalaisWs posts
 * HTML to it, and the answer is parsed into a CalaisResult whose element map is keyed by entity
 * type. parserMainPrintsProfile needs no server: it captures what CalaisParser.main prints for a
 * saved RDF file.
 */
package com.selrilin.query.textmining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.stubs.CalaisStub;

import com.selrilin.test.Mains;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CalaisWs against the local Calais stand-in, and CalaisParser main on a saved RDF answer.
 */
public class CalaisTest {

	private static HttpServer server;

	@BeforeClass
	public static void startService() throws Exception {
		server = CalaisStub.start(new String[0]);
	}

	@AfterClass
	public static void stopService() {
		server.stop(0);
	}

	@Test
	public void postsHtmlAndParsesEntities() {
		String html = "<p>Dr. Jones treats <b>diabetes</b> with insulin. Diabetes runs in families.</p>";
		CalaisResult result = new CalaisWs().postContentHTML("1", html);
		assertEquals("HealthMedicalPharma", result.getDocumentCategory());
		List<CalaisElement> conditions = result.getElementMap().get("MedicalCondition");
		// Diabetes occurs twice in the text, but a single MedicalCondition is expected. Its
		// profile holds "diabetes@23+8", that is offset 23 in the raw HTML (right after "<b>") and
		// length 8.
		assertEquals(1, conditions.size());
		assertTrue(conditions.get(0).profile(), conditions.get(0).profile().contains("relevance=1.0"));
		assertTrue(conditions.get(0).profile().contains("diabetes@23+8"));
		assertEquals("insulin", result.getElementMap().get("Drug").get(0).getProperties().get("name"));
		assertEquals("Jones", result.getElementMap().get("Person").get(0).getProperties().get("name"));
	}

	@Test
	public void parserMainPrintsProfile() throws Exception {
		String profile = Mains.stdout(() -> CalaisParser.main(
				new String[] { new File("src/test/resources/textmining/calais-sample.rdf").getPath() }));
		assertTrue(profile, profile.startsWith("document category=HealthMedicalPharma\n"));
		assertTrue(profile, profile.contains("name=Asthma relevance=1.0"));
		assertTrue(profile, profile.contains("name=albuterol relevance=0.5"));
	}
}
