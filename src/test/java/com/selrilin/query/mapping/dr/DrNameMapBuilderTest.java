/*
 * Runs DrNameMapBuilder -create into a fresh kb_dir and compares its doctor files with the ones in
 * the configured kb_dir. The configured kb_dir is read first. The config dir is then switched to a
 * temporary copy whose kb_dir points at the new folder, and it is reset to null afterwards even if
 * the builder throws.
 */
package com.selrilin.query.mapping.dr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.query.kb.LocationTaxon;
import com.selrilin.test.Mains;
import com.selrilin.util.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DrNameMapBuilder -create from the ing_* tables of the sample database, writing into a temporary
 * kb_dir (a copy of config/ that only changes kb_dir).
 */
public class DrNameMapBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createWritesTheShippedDoctorFiles() throws Exception {
		Config qe = Config.getConfig("qe");
		File kbdir = new File(qe.getValue("kb_dir"));
		// the taxonomies read kb_dir too: loaded (or waited for) before kb_dir changes
		LocationTaxon.init();
		DrTaxon.init();
		// Waits at most 300 × 100 ms, about 30 s, for the doctor taxonomy's background load.
		for (int i = 0; i < 300 && DrTaxon.getInstance() == null; i++) {
			Thread.sleep(100);
		}
		File newkb = tmp.newFolder("qekb");
		// Mains.config writes the qe config with kb_dir overridden and returns its directory,
		// which becomes the config dir.
		Config.setConfigDir(Mains.config(tmp.newFolder("config"), "qe", "kb_dir=" + newkb).getPath());
		try {
			DrNameMapBuilder.main(new String[] {"-create"});
		} finally {
			Config.setConfigDir(null);
		}

		assertTrue(lines(new File(newkb, "doctor-specialty-city.txt")).contains("1027|boston\t5001\t5002"));
		assertTrue(lines(new File(newkb, "doctors.txt")).contains("5002\tLinda\t\tNguyen\tBoston\tMA\t2115\t101"));
		assertTrue(lines(new File(newkb, "doctor-locations.txt")).contains("city\tNew York"));
		// Each of the four file names is read from the original config, and both copies are
		// compared as sorted sets.
		for (String key : new String[] {"tx_doctor_file", "tx_doctor_name_file", "tx_doctor_ambi_name_file", "tx_doctor_specialty_city_file"}) {
			String name = qe.getValue(key);
			assertEquals(name, lines(new File(kbdir, name)), lines(new File(newkb, name)));
		}
	}

	private static TreeSet<String> lines(File file) throws Exception {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		// The TreeSet drops line order and duplicate lines, so the comparison sees only which
		// lines are present.
		return new TreeSet<String>(lines);
	}
}
