/*
 * Sends GET requests to /api on the running web application and checks the status, content type
 * and body of each reply through WebAppServer.Reply. The tests cover each method, JSONP wrapping,
 * a rejected callback, a percent sign in the query and a missing query.
 */
package com.selrilin.query.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.web.WebAppServer;

import org.junit.Test;

/**
 * The JSON API of the running web application.
 */
public class ApiServiceServletTest {

	@Test
	public void eachMethodWithAndWithoutCallback() throws Exception {
		// The last name is all lower case and is still expected to give the same reply, so method
		// names are matched without regard to case.
		String[] methods = { "AnalyzeQuery", "AnalyzeQueryIndexing", "AnalyzeQueryIndexingSentences", "analyzequeryindexingexactly" };
		for (String method : methods) {
			WebAppServer.Reply json = WebAppServer.request("GET", "/api?method=" + method + "&query=chest+pain&format=json", null);
			assertTrue(json.type, json.type.startsWith("application/json"));
			assertTrue(json.body, json.body.startsWith("{\"code\":\"200\",\"query\":\"chest pain\",\"full_match\":true,\"unique_full_match\":true,"));
			assertTrue(json.body, json.body.contains("\"health_concepts\":{\"1002\":{\"cfn\":\"Chest Pain\",\"stys\":\"T184\",\"sty_group\":\"symptoms\""));

			WebAppServer.Reply jsonp = WebAppServer.request("GET", "/api?method=" + method + "&query=chest+pain&format=json&callback=cb.done", null);
			assertTrue(jsonp.type, jsonp.type.startsWith("application/javascript"));
			// The JSONP body must be exactly the JSON body wrapped as callback(body);, for example
			// "cb.done({...});", and its type changes to application/javascript.
			assertEquals("cb.done(" + json.body + ");", jsonp.body);
		}
	}

	@Test
	public void badCallbackGivesPlainJson() throws Exception {
		// This callback has parentheses and is not accepted. The reply stays plain JSON, with no
		// wrapping.
		WebAppServer.Reply reply = WebAppServer.request("GET", "/api?method=AnalyzeQuery&query=diabetes&format=json&callback=a(b)", null);
		assertTrue(reply.type, reply.type.startsWith("application/json"));
		assertTrue(reply.body, reply.body.startsWith("{\"code\":\"200\",\"query\":\"diabetes\","));
	}

	@Test
	public void queryWithAPercentSign() throws Exception {
		// the container decodes %25 to a lone "%", which a second decoding can't read
		WebAppServer.Reply reply = WebAppServer.request("GET", "/api?method=AnalyzeQuery&query=chest+pain+100%25&format=json", null);
		assertTrue(reply.body, reply.body.startsWith("{\"code\":\"200\",\"query\":\"chest pain 100%\","));
	}

	@Test
	public void missingQueryGivesEmptyBody() throws Exception {
		WebAppServer.Reply reply = WebAppServer.request("GET", "/api?method=AnalyzeQuery&format=json", null);
		// A request with no query still gets status 200, only with an empty body.
		assertEquals(200, reply.status);
		assertEquals("", reply.body);
	}
}
