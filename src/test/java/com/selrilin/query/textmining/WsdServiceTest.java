package com.selrilin.query.textmining;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrilin.web.WebAppServer;

import org.junit.Test;

/**
 * The word sense service, trained from kb_dir/wsd, through the /wsd page (AnalyzeSense) of the
 * running web application.
 */
public class WsdServiceTest {

	@Test
	public void senseAnalysisPageSkipsUnsupportedTerms() throws Exception {
		String page = WebAppServer.post("/wsd", "AnalyzeSense=Analyze&text=I+caught+a+cold+and+have+a+headache.");
		// headache maps to a concept but has no classifier
		assertTrue(page, page.contains("<td>cold</td><td>[illness]</td>"));
		assertFalse(page, page.contains("headache</td>"));
		page = WebAppServer.post("/wsd", "AnalyzeSense=Analyze&text=Her+hands+are+cold+in+the+winter+weather.");
		assertTrue(page, page.contains("<td>cold</td><td>[temperature]</td>"));
		assertFalse(WsdService.get().hasTerm("headache"));
	}
}
