package com.selrilin.query.textmining;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrilin.test.Mains;
import com.selrilin.util.Config;
import com.selrilin.web.WebAppServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The word sense service, trained from kb_dir/wsd, through the /wsd page (AnalyzeSense) of the
 * running web application.
 */
public class WsdServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void senseAnalysisPageSkipsUnsupportedTerms() throws Exception {
		String page = WebAppServer.post("/wsd", "AnalyzeSense=Analyze&text=I+caught+a+cold+and+have+a+headache.");
		// headache maps to a concept but has no classifier
		assertTrue(page, page.contains("<td>cold</td><td>[illness]</td>"));
		assertFalse(page, page.contains("headache</td>"));
		page = WebAppServer.post("/wsd", "AnalyzeSense=Analyze&text=Her+hands+are+cold+in+the+winter+weather.");
		assertTrue(page, page.contains("<td>cold</td><td>[temperature]</td>"));
		assertFalse(WsdService.get().hasTerm("headache"));
		// a browser sends line breaks as CR LF: each line is a sentence of its own
		page = WebAppServer.post("/wsd", "AnalyzeSense=Analyze&text=I+caught+a+cold.%0D%0AHer+hands+are+cold+in+the+winter+weather.");
		assertTrue(page, page.contains("<td>cold</td><td>[illness]</td>"));
		assertTrue(page, page.contains("<td>cold</td><td>[temperature]</td>"));
	}

	/** The /wsd page for the text, from a service trained with the given settings of qe. */
	private String senseAnalysis(String text, String... settings) throws Exception {
		WebAppServer.baseUrl(); // the web application and its config start from config/
		Field instance = WsdService.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		Object shipped = instance.get(null);
		try {
			Config.setConfigDir(Mains.config(tmp.newFolder(), "qe", settings).getPath());
			instance.set(null, null);
			WsdService.init();
			Config.setConfigDir(null);
			return WebAppServer.post("/wsd", "AnalyzeSense=Analyze&text=" + text);
		} finally {
			Config.setConfigDir(null);
			instance.set(null, shipped);
		}
	}

	@Test
	public void senseAnalysisPageSkipsTermsTrainedOnOneSense() throws Exception {
		// the service trained from a directory whose one training file has a single sense
		File wsd = tmp.newFolder("wsd");
		Files.write(new File(wsd, "headache.train").toPath(), "pain\tmy head aches\th-1\npain\ta headache after work\th-2\n".getBytes(StandardCharsets.UTF_8));
		String page = senseAnalysis("I+have+a+headache.", "wsd_train_dir=" + wsd, "wsd_model_dir=" + tmp.newFolder("models"));
		// the page comes back, without a sense of headache
		assertTrue(page, page.contains("<h2>Word sense analysis</h2>"));
		assertFalse(page, page.contains("headache</td>"));
	}

	@Test
	public void senseAnalysisPageWithTfIdfAndNearestNeighbourClassifiers() throws Exception {
		for (String id : new String[] {"6", "8"}) {
			String page = senseAnalysis("My+child+has+a+cold+and+a+runny+nose.", "wsd_classifier_id=" + id, "wsd_model_dir=" + tmp.newFolder());
			assertTrue(id + page, page.contains("<td>cold</td><td>[illness]</td>"));
		}
	}
}
