package com.selrilin.txn.health;

import static org.junit.Assert.assertEquals;

import com.selrilin.stubs.EutilsStub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DocPub as its main runs it: the doctors of the sample database searched by author in the
 * E-utilities stand-in, which answers from data/medline/citations.xml.
 */
public class DocPubTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesPublicationsOfDoctors() throws Exception {
		// The stub is stopped in finally, even when main throws.
		HttpServer ncbi = EutilsStub.start(new String[0]);
		File out = new File(tmp.getRoot(), "pubs.txt");
		try {
			DocPub.main(new String[] { out.getPath() });
		} finally {
			ncbi.stop(0);
		}
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			// Keeps fields 0, 3 and 7 of each tab-separated record; the checks read them as id,
			// surname and title.
			lines.add(f[0] + " " + f[3] + " " + f[7]);
		}
		// Sorting fixes the order: within 5004 Patel, "Metformin" comes before "Outcomes", at
		// index 4 versus 5.
		Collections.sort(lines);
		// Carter M is not Carter J; Patel A finds both Patel AR and Patel AK
		assertEquals(6, lines.size());
		assertEquals("5001 Carter Chest pain units and early discharge after suspected heart attack.", lines.get(0));
		assertEquals("5004 Patel Outcomes of coronary artery bypass graft surgery in diabetic patients.", lines.get(5));
		assertEquals("5004 Patel Metformin and weight loss in obese adults with type 2 diabetes.", lines.get(4));
	}
}
