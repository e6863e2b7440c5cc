/*
 * Posts search forms to the running /cre page and checks which guideline and recommendation titles
 * appear in the returned page.
 */
package com.selrilin.cre;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.selrilin.web.WebAppServer;

/** The /cre page of the running web application (tx_cr-enabled=true). */
public class CrePageTest {

	/**
	 * The five blank fields supply the form's required fields. The patient text is appended
	 * directly, so it must start with an ampersand, as in "&gender=female&age=55".
	 */
	private static String search(String query, String patient) throws Exception {
		return WebAppServer.post("/cre", "act=search&query=" + query
				+ "&race=&condition=&disease=&symptom=&medication=" + patient);
	}

	@Test
	public void givesTheGuidelinesAndTheRecommendationsWhoseRulesHold() throws Exception {
		String page = search("breast+cancer", "&gender=female&age=55");
		assertTrue(page, page.contains("Screening for Breast Cancer"));
		assertTrue(page, page.contains("Screening mammography every 2 years"));
		// A 55-year-old must not get the recommendation meant for women under 50.
		assertFalse(page, page.contains("Discuss screening mammography before age 50"));
	}

	@Test
	public void aMissingRequiredFieldStopsTheForm() throws Exception {
		// a required field left out: WebForm stops and the page stays blank
		String page = WebAppServer.post("/cre", "act=search&query=breast+cancer&gender=female&age=55");
		assertFalse(page, page.contains("Screening for Breast Cancer"));
	}
}
