package com.selrilin.txn;

import com.selrilin.test.Mains;
import com.selrilin.util.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Lets a test run the txn tools, which write beside their data, on a copy: the given directories
 * of data/ are copied into a temporary main directory (with an empty target/), and the config is
 * read from a copy of config/ whose qe-txn.properties has ${maindir} replaced by that directory.
 */
public class TxnTestConfig {

	/**
	 * One copy at a time: every use must be followed by restore before the next use.
	 */
	private static File dir;

	/** Copies data/<name> for each name and switches the config over; returns the copy's main dir. */
	public static File use(String... dataDirs) throws Exception {
		File main = new File(Config.getMaindir());
		dir = Files.createTempDirectory("txn-test").toFile();
		for (String name : dataDirs) {
			FileUtils.copyDirectory(new File(main, "data/" + name), new File(dir, "data/" + name));
		}
		// The tools write under target/, so it must exist in the copy.
		new File(dir, "target").mkdir();
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(main, "config/qe-txn.properties").toPath(), StandardCharsets.UTF_8)) {
			// Only the lines that contain ${maindir} are appended. Later keys win, so they
			// override the copied settings, and nothing else changes.
			if (line.contains("${maindir}")) {
				lines.add(line.replace("${maindir}", dir.getPath()));
			}
		}
		Config.setConfigDir(Mains.config(new File(dir, "config"), "qe-txn", lines.toArray(new String[0])).getPath());
		return dir;
	}

	/** Back to config/ and away with the copy. */
	public static void restore() throws Exception {
		// The config is switched back before the copy is deleted, so nothing is left pointing at a
		// removed directory.
		Config.setConfigDir(null);
		FileUtils.deleteDirectory(dir);
	}
}
