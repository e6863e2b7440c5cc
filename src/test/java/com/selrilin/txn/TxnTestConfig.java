package com.selrilin.txn;

import com.selrilin.util.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Lets a test run the txn tools, which write beside their data, on a copy: the given directories
 * of data/ are copied into a temporary main directory (with an empty target/), and the config is
 * read from a copy of config/ whose qe-txn.properties has ${maindir} replaced by that directory.
 */
public class TxnTestConfig {

	private static File dir;

	/** Copies data/<name> for each name and switches the config over; returns the copy's main dir. */
	public static File use(String... dataDirs) throws IOException {
		File main = new File(Config.getMaindir());
		dir = Files.createTempDirectory("txn-test").toFile();
		for (String name : dataDirs) {
			copy(new File(main, "data/" + name).toPath(), new File(dir, "data/" + name).toPath());
		}
		new File(dir, "target").mkdir();
		File conf = new File(dir, "config");
		copy(new File(main, "config").toPath(), conf.toPath());
		Path txn = new File(conf, "qe-txn.properties").toPath();
		String props = new String(Files.readAllBytes(txn), StandardCharsets.UTF_8);
		Files.write(txn, props.replace("${maindir}", dir.getPath()).getBytes(StandardCharsets.UTF_8));
		Config.setConfigDir(conf.getPath());
		return dir;
	}

	/** Back to config/ and away with the copy. */
	public static void restore() throws IOException {
		Config.setConfigDir(null);
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		Files.createDirectories(to.getParent());
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
