package com.selrilin.query.remote;

import static org.junit.Assert.assertTrue;

import com.selrilin.test.Mains;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application as the query server (local_server=true) in a second JVM, and a client
 * process that reaches it with remote_method=Spring through the HTTP invoker at /remoting/QueryService.
 */
public class SpringRemotingTest {

	private static Process webapp;
	private static String url;

	@BeforeClass
	public static void startWebapp() throws Exception {
		File conf = Mains.config(Files.createTempDirectory("qe-config").toFile(), "qe", "local_server=true");
		File log = File.createTempFile("webapp", ".log");
		log.deleteOnExit();
		webapp = RemoteProcess.start(RemoteProcess.java("-Dregistry.start=true", RemoteProcess.class.getName(), conf.getPath(),
				"webapp"), log, "url=");
		Matcher m = Pattern.compile("url=(\\S+)").matcher(RemoteProcess.read(log));
		m.find();
		url = m.group(1);
	}

	@AfterClass
	public static void stopWebapp() throws Exception {
		RemoteProcess.stop(webapp);
	}

	@Test
	public void queryMappedThroughSpringHttpInvoker() throws Exception {
		File conf = Mains.config(Files.createTempDirectory("qe-config").toFile(), "qe", "remote=true", "remote_method=Spring");
		String out = Mains.finish(RemoteProcess.java("-Dqes_service_url=" + url + "/remoting/QueryService",
				RemoteProcess.class.getName(), conf.getPath(), "client", "chest pain")).out;
		assertTrue(out, out.contains("service=QueryServiceCache"));
		assertTrue(out, out.contains("map chest pain=[1002] full=true"));
	}
}
