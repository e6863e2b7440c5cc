package com.selrilin.solrservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.web.WebAppServer;

import org.junit.Test;

/**
 * The Solr service (/solr) of the running web application.
 */
public class SolrServiceServletTest {

	/**
	 * The JSON is compared as a string, so the key order, null values and absence of spaces all
	 * count.
	 */
	@Test
	public void uniqueFullMatchGetsParentAndChildren() throws Exception {
		// a local concept (db/web.sql): its local parent and the parent's children of rank 9 or more
		assertEquals("{\"mapper\":{\"uniqueFullMatch\":true},\"concepts\":[{\"imuid\":\"1017\",\"cfn\":\"Shortness of Breath\","
				+ "\"stygrp\":\"symptoms\",\"localConcept\":true,\"globalConcept\":false,\"parent\":\"1015\",\"children\":[\"1009\"]}]}",
				WebAppServer.get("/solr?q=dyspnea"));
		// a concept with global children
		assertEquals("{\"mapper\":{\"uniqueFullMatch\":true},\"concepts\":[{\"imuid\":\"1026\",\"cfn\":\"Heart Disease\","
				+ "\"stygrp\":\"diseases\",\"localConcept\":false,\"globalConcept\":true,\"parent\":null,\"children\":[\"1025\"]}]}",
				WebAppServer.get("/solr?q=cardiac+disease"));
	}

	@Test
	public void missingQueryIsAnError() throws Exception {
		// A GET without q ends in status 500, and the error body names the missing parameter.
		WebAppServer.Reply reply = WebAppServer.request("GET", "/solr", null);
		assertEquals(500, reply.status);
		assertTrue(reply.body, reply.body.contains("Mandatory parameter: q"));
	}
}
