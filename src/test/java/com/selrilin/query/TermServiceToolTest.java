package com.selrilin.query;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TermServiceTest queryFile partnerId. The allowed semantic types are read with Oracle's (+)
 * outer join, which the stand-in database (H2) cannot parse: no type is allowed, so no query is
 * judged and the output holds only its header.
 */
public class TermServiceToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheResultFileOfThePartner() throws Exception {
		// The query service is loaded before the tool runs in this JVM.
		QueryEngine.getQueryService();
		File in = new File(tmp.getRoot(), "queries.txt");
		Files.write(in.toPath(), "diabetes\t120\nxyzzy\n".getBytes(StandardCharsets.UTF_8));
		new TermServiceTest().testQueryFile(in, "5");
		// The output name carries the input path and the partner id passed as the second argument.
		File out = new File(in.getPath() + ".out.5.60.0");
		// The diabetes line yields no row. xyzzy, which has no count field, gets one with related
		// false and an empty reason.
		assertEquals(Arrays.asList("#term \t related \t reason ", "xyzzy\tfalse\t"), Files.readAllLines(out.toPath(), StandardCharsets.UTF_8));
	}
}
