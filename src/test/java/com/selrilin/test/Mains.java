package com.selrilin.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's code in the test JVM and returns what it printed on standard output, or starts
 * a program in a JVM of its own; makes copies of config/ with other settings.
 */
public class Mains {

	public interface Code {
		void run() throws Exception;
	}

	public static class Result {
		public int code;
		public String out;
	}

	/**
	 * Exit is an Error, so a main that catches Exception does not stop the exit status on its way
	 * out.
	 */
	private static class Exit extends Error {
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	/** what the code printed on standard output */
	public static synchronized String stdout(Code code) throws Exception {
		// System.out is global, hence synchronized: the old stream comes back even if the code
		// throws, and the bytes are decoded with the same UTF-8 they were printed in.
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			code.run();
		} finally {
			System.setOut(stdout);
		}
		return bytes.toString("UTF-8");
	}

	/** runs a main and returns what it printed and its exit status (0 if it returned) */
	@SuppressWarnings("removal")
	public static synchronized Result run(final Class<?> main, final String... args) throws Exception {
		final Result r = new Result();
		// This manager allows everything except exit, which becomes an Exit. Reflection wraps that
		// Exit in an InvocationTargetException, and its status is read from it. Any other failure
		// is rethrown, and code stays 0 if main returns.
		SecurityManager sm = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
		try {
			r.out = stdout(() -> {
				try {
					// The cast makes args the single String[] argument instead of spreading it as
					// varargs.
					main.getMethod("main", String[].class).invoke(null, (Object) args);
				} catch (InvocationTargetException e) {
					if (!(e.getCause() instanceof Exit)) throw e;
					r.code = ((Exit) e.getCause()).status;
				}
			});
		} finally {
			// The previous manager is restored even when the main fails.
			System.setSecurityManager(sm);
		}
		return r;
	}

	/** java with the test class path and the main directory; args are further JVM options, the main class and its arguments */
	public static ProcessBuilder jvm(String maindir, String... args) {
		// The child uses the same java and class path as the test JVM. JVM options in args must
		// come before the main class.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dmaindir=" + maindir));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	/** starts the process, waits for its end (at most 120 s) and returns its output and exit status */
	public static Result finish(ProcessBuilder pb) throws Exception {
		// Output goes to a file, not a pipe, so a talkative child cannot block on a full buffer
		// while waitFor runs.
		File log = File.createTempFile("jvm-", ".log");
		log.deleteOnExit();
		Process p = pb.redirectOutput(log).start();
		// After 120 s the child is killed, and exitValue then reports the status of the kill.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
		}
		Result r = new Result();
		r.code = p.exitValue();
		r.out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		return r;
	}

	/** copies the files of config/ of the main directory into dir; the lines end <name>.properties (later keys win) */
	public static File config(File dir, String name, String... lines) throws Exception {
		dir.mkdirs();
		// REPLACE_EXISTING lets the same dir be filled again.
		for (File f : new File(System.getProperty("maindir"), "config").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// APPEND without CREATE needs <name>.properties to have been copied from config/; the file
		// fails to open otherwise.
		Files.write(new File(dir, name + ".properties").toPath(), Arrays.asList(lines), StandardCharsets.UTF_8,
				StandardOpenOption.APPEND);
		return dir;
	}
}
