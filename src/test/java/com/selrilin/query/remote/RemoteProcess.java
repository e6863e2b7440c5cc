package com.selrilin.query.remote;

import static org.junit.Assert.fail;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.QueryServiceInstrument;
import com.selrilin.test.Mains;
import com.selrilin.util.Config;
import com.selrilin.web.WebAppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The other processes of the remote service tests: each runs in a JVM of its own with the test
 * class path, the main directory and -Djava.security.manager=allow (the RMI server and an RMI
 * client install a SecurityManager). As a main it is the test side of such a process:
 * <pre>
 * RemoteProcess configDir client query...   maps each query twice through QueryEngine and prints
 *                                           what it got, the service's class and the instrument's count
 * RemoteProcess configDir webapp            runs the web application (WebAppServer), prints its url
 * </pre>
 * configDir "-" keeps config/ of the main directory.
 */
public class RemoteProcess {

	/**
	 * Read once; every child JVM gets it as the first argument of Mains.jvm.
	 */
	static final String MAINDIR = System.getProperty("maindir");

	/** java with the test class path; args are further JVM options, the main class and its arguments */
	static ProcessBuilder java(String... args) {
		// The security manager option comes first so that it stays ahead of the main class;
		// anything after the class name reaches the main as an argument.
		List<String> jvmArgs = new ArrayList<String>(Arrays.asList("-Djava.security.manager=allow"));
		jvmArgs.addAll(Arrays.asList(args));
		return Mains.jvm(MAINDIR, jvmArgs.toArray(new String[0]));
	}

	/** starts the process with its output to log and waits until the output shows ready */
	static Process start(ProcessBuilder pb, File log, String ready) throws Exception {
		Process p = pb.redirectOutput(log).start();
		// Deadline of 120 s, with the log checked every 200 ms.
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			String out = read(log);
			if (out.contains(ready)) {
				return p;
			}
			// Checked after the log, so a process that printed ready and then exited still counts
			// as ready.
			if (!p.isAlive()) {
				fail("process ended before it was ready:\n" + out);
			}
			Thread.sleep(200);
		}
		p.destroy();
		fail("process not ready in 120 s:\n" + read(log));
		// Not reached, because fail throws.
		return null;
	}

	static void stop(Process p) throws InterruptedException {
		if (p != null) {
			p.destroy();
			// Waits at most 30 s; a process still alive after that is left running.
			p.waitFor(30, TimeUnit.SECONDS);
		}
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		if (!"-".equals(args[0])) {
			Config.setConfigDir(args[0]);
		}
		if ("webapp".equals(args[1])) {
			System.out.println("url=" + WebAppServer.baseUrl());
			// Joining the current thread never returns, so a webapp process serves until it is
			// destroyed and never reaches the client code below.
			Thread.currentThread().join();
		}
		try {
			QueryService qs = QueryEngine.getQueryService();
			System.out.println("service=" + (qs == null ? null : qs.getClass().getSimpleName()));
			// The queries start at args[2].
			for (int i = 2; i < args.length; i++) {
				HealthConceptMapper first = qs.getHealthConceptMapperForQuery(args[i]);
				// Mapped twice, so same_on_repeat shows whether the service hands back the same
				// object, as a cache does.
				HealthConceptMapper again = qs.getHealthConceptMapperForQuery(args[i]);
				System.out.println("map " + args[i] + "=" + first.getImuids() + " full=" + first.isFullMatch()
						+ " same_on_repeat=" + (first == again));
			}
			System.out.println("instrument_calls="
					+ QueryServiceInstrument.getForMethod("getHealthConceptMapperForQuery").getCnt());
		} catch (Throwable e) {
			System.out.println("error=" + e.getClass().getName());
		}
		// Ends the JVM even if the service left threads running.
		System.exit(0);
	}
}
