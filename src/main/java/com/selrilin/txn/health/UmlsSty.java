/*
 * Adds UMLS semantic types from the MRSTY file to the concepts of a given map and tells whether a
 * semantic type belongs to a configured disease set. Construction reloads the static disease set
 * from "umls_disease_sty", and each loadSty call scans the whole file once, adding types to
 * concepts in the map and recording the name of every type seen. Both lookup tables are static and
 * shared by all instances, so isDisease needs an instance to have been constructed first, and
 * getStyName returns null until a file has been read.
 */
package com.selrilin.txn.health;

import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UmlsSty {

	private static final Logger LOGGER = Logger.getLogger(UmlsSty.class);

	private File srcDir = new File(Config.getConfig("qe-txn").getValue(
			"umls_src_dir"));

	private static final String MRSTY = "META/MRSTY.RRF";

	private File dataDir = new File(Config.getConfig("qe-txn").getValue(
			"umls_data_dir"));

	/**
	 * Keeps the first name seen for each type code and is never cleared, so names from earlier
	 * scans stay available.
	 */
	private static Map<String, String> styNameMap = new HashMap<String, String>();

	/**
	 * Null until the first constructor call; each construction replaces the set rather than
	 * merging into it.
	 */
	private static Set<String> diseaseStySet;

	public UmlsSty() {
		loadStyGroups();
	}

	private void loadStyGroups() {
		diseaseStySet = new HashSet<String>();
		String dis_stys = Config.getConfig("qe-txn").getValue(
				"umls_disease_sty");
		if (dis_stys != null) {
			// Types are separated by whitespace in the configuration value; when the value is
			// missing the set stays empty and every check returns false.
			String[] tokens = dis_stys.split("\\s+");
			diseaseStySet.addAll(Arrays.asList(tokens));
		}
	}

	public static boolean isDisease(String sty) {
		return diseaseStySet.contains(sty);
	}

	/**
	 * Returns true on the first match; an empty set gives false.
	 */
	public static boolean isDisease(Set<String> stys) {
		for (String sty : stys) {
			if (diseaseStySet.contains(sty))
				return true;
		}
		return false;
	}

	public void loadSty(Map<String, UmlsCon> map) {
		processMrStyFile(map);
	}

	public static String getStyName(String sty) {
		if (sty != null)
			return styNameMap.get(sty);
		return null;
	}

	private void processMrStyFile(Map<String, UmlsCon> map) {
		try {
			File sty_file = new File(srcDir, MRSTY);
			LOGGER.debug("reading MRSTY file " + sty_file.getCanonicalPath());

			BufferedReader reader = new BufferedReader(
					new FileReader(sty_file));
			int rec_count = 0;
			int sty_count = 0;
			String line;
			String[] tokens;
			while ((line = reader.readLine()) != null) {
				// 0 1 2 3 4 5
				// C0000005|T200|B2.2.1.2.1|Clinical Drug|AT17683160|325072002
				tokens = Umls.PTN_BAR.split(line);
				// Lines with fewer than four pipe-separated fields are skipped and not counted as
				// records.
				if (tokens.length < 4)
					continue;
				rec_count++;
				if (rec_count % 100000 == 0) {
					LOGGER.debug("record=" + rec_count + " sty=" + sty_count
							+ " mem(kb)="
							+ Runtime.getRuntime().freeMemory() / 1000L);
				}

				String cui = tokens[0];
				String sty = tokens[1].trim();
				// Column 0 is the CUI and column 1 the type code; types of CUIs outside the map
				// still reach the name map below.
				if (map.containsKey(cui)) {
					map.get(cui).addSty(sty);
					sty_count++;
				}
				if (!styNameMap.containsKey(sty))
					styNameMap.put(sty, tokens[3]);
			}

			reader.close();
			LOGGER.debug("record=" + rec_count + " sty=" + sty_count
					+ " mem(kb)=" + Runtime.getRuntime().freeMemory() / 1000L);
		} catch (Exception e) {
			// Failures are logged only, so the map may be left partly filled with no signal to the
			// caller.
			LOGGER.error("failed to load MRSTY file", e);
		}
	}
}
