/*
 * Runs the RMI query server in a separate JVM once for the whole class and checks it from several
 * kinds of client. The server Process is shared static state. startServer creates it before any
 * test and stopServer ends it after all of them, so each test can count on a bound server. Client
 * tests start more JVMs in remote mode and read what they print. conceptServiceOverRmi and
 * statusOnWhileServerRuns reach the server from this JVM instead.
 */
package com.selrilin.query.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrilin.query.ConceptService;
import com.selrilin.query.app.ConAnalysis;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.remote.server.RmiQueryServiceServer;
import com.selrilin.test.Mains;
import com.selrilin.util.Config;
import com.selrilin.web.WebAppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RMI query server (RmiQueryServiceServer main, with its own registry) in a second JVM, and
 * its clients: programs in remote mode, the concept service, the web application's /status.
 */
public class RmiQueryServiceTest {

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		File log = File.createTempFile("rmi-server", ".log");
		log.deleteOnExit();
		// The -Dregistry.start=true flag goes to the server JVM. RemoteProcess.start also receives
		// the log file and the line the server prints once it is bound.
		server = RemoteProcess.start(RemoteProcess.java("-Dregistry.start=true", RmiQueryServiceServer.class.getName()),
				log, "RMI server for query service started and bound");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		RemoteProcess.stop(server);
	}

	@Test
	public void queryFileMappedByRemoteClient() throws Exception {
		File in = File.createTempFile("queries", ".txt");
		File out = new File(in.getPath() + ".cons.txt");
		in.deleteOnExit();
		out.deleteOnExit();
		// ConAnalysis -c reads this one-line file and writes the mapping to out. The last
		// assertion expects that line to begin with the query, its normalized form, "full" and
		// concept 1002.
		Files.write(in.toPath(), Arrays.asList("chest pain"), StandardCharsets.UTF_8);
		ProcessBuilder client = RemoteProcess.java(ConAnalysis.class.getName(), "-c", in.getPath(), out.getPath());
		client.environment().put("QPE_REMOTE", "true");
		String log = Mains.finish(client).out;
		assertTrue(log, log.contains("use Query Service from RMI remote server"));
		// The local start message must be missing, which shows the mapping came from the server
		// and not from a service built inside the client JVM.
		assertFalse(log, log.contains("starting local query service"));
		assertTrue(RemoteProcess.read(out), RemoteProcess.read(out).startsWith("chest pain\tchest pain\tfull\t1002\t"));
	}

	@Test
	public void repeatedQueryAnsweredFromCache() throws Exception {
		ProcessBuilder client = RemoteProcess.java(RemoteProcess.class.getName(), "-", "client", "chest pain");
		client.environment().put("QPE_REMOTE", "true");
		String out = Mains.finish(client).out;
		assertTrue(out, out.contains("service=QueryServiceCache"));
		// over RMI every answer is a new copy; the same object again comes from the cache
		assertTrue(out, out.contains("map chest pain=[1002] full=true same_on_repeat=true"));
	}

	@Test
	public void instrumentWrapsRemoteCalls() throws Exception {
		// Remote mode comes from the config file here, not from the environment variable, and
		// instrument=true is added. For the one query, the client is expected to report two
		// instrumented calls.
		File conf = Mains.config(Files.createTempDirectory("qe-config").toFile(), "qe", "remote=true", "instrument=true");
		String out = Mains.finish(RemoteProcess.java(RemoteProcess.class.getName(), conf.getPath(), "client", "chest pain")).out;
		assertTrue(out, out.contains("service=QueryServiceInstrument"));
		assertTrue(out, out.contains("map chest pain=[1002]"));
		assertTrue(out, out.contains("instrument_calls=2"));
	}

	@Test
	public void conceptServiceOverRmi() throws Exception {
		// Looks the concept service up in the registry on the rmi.server.host from this JVM's qe
		// config, under the key the server binds it to.
		ConceptService cs = (ConceptService) LocateRegistry.getRegistry(Config.getConfig("qe").getValue("rmi.server.host"))
				.lookup(RmiQueryServiceServer.CONCEPT_SERVICE_KEY);
		HealthConcept hc = cs.getHealthConcept("1002");
		assertEquals("1002", hc.getImuid());
		assertEquals("Chest Pain", hc.getName());
	}

	@Test
	public void statusOnWhileServerRuns() throws Exception {
		assertTrue(WebAppServer.get("/status").contains("query server status: on"));
	}
}
