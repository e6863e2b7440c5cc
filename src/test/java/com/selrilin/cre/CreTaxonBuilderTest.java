package com.selrilin.cre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.test.Mains;
import com.selrilin.util.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CreTaxonBuilder on a small NGC RSS file. It writes under kb_dir/tx_cr_subdir; a copy of the
 * config names another guideline file there, so the shipped one stays untouched.
 */
public class CreTaxonBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buildsGuidelineFileFromRss() throws Exception {
		// The path is taken from the shipped config, before the switch to the copy.
		File out = new File(Config.getConfig("qe").getValue("kb_dir"), "cre/guidelines-test.txt");
		Config.setConfigDir(Mains.config(tmp.newFolder("config"), "qe", "tx_cr_guideline_file=guidelines-test.txt").getPath());
		try {
			CreTaxonBuilder.main(new String[] {new File(Config.getMaindir(), "src/test/resources/cre/ngc-sample.xml").getPath()});
			List<String> lines = Files.readAllLines(out.toPath());
			assertEquals(4, lines.size());
			// Round-tripped through the builder's own format, so the expected text follows its
			// pattern and time zone.
			String date = CreTaxonBuilder.date_format.format(CreTaxonBuilder.date_format.parse("Mon, 01 Mar 2010 00:00:00 GMT"));
			assertEquals("1\tStandards of Medical Care in Diabetes\tDiabetes Association\t" + date
					+ "\thttp://www.example.org/guidelines/diabetes-care\t1001\tDiabetes", lines.get(0));
			// The first guideline has two concepts, so it gives two lines with the same first
			// field.
			assertTrue(lines.get(1).startsWith("1\t") && lines.get(1).endsWith("\t1023\tObesity"));
			// the unknown CUI is dropped; a guideline without a known concept has an empty imuid
			assertTrue(lines.get(2).startsWith("2\t") && lines.get(2).endsWith("\t1005\tHigh Blood Pressure"));
			assertTrue(lines.get(3).startsWith("3\tHand Hygiene in Health Care\t") && lines.get(3).endsWith("hand-hygiene\t"));
		}
		finally {
			// Back to the default config directory. This also clears the cache, so later tests
			// read the shipped config again.
			Config.setConfigDir(null);
			out.delete();
		}
	}
}
