/*
 * Starts two web application JVMs and an HTTP server from ZemantaStub before the tests, and stops
 * them after. The first JVM runs with local_server=true as the query server. Its printed url is
 * read back from its log and passed as qes_service_url to every Spring client. The second JVM is a
 * client web application with remote_cache=true, which tests reach through getFromClient.
 * queryMappedThroughSpringHttpInvoker starts one more short-lived client process with its own
 * config.
 */
package com.selrilin.query.remote;

import static org.junit.Assert.assertTrue;

import com.selrilin.stubs.ZemantaStub;
import com.selrilin.test.Mains;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application as the query server (local_server=true) in a second JVM, and a client
 * process that reaches it with remote_method=Spring through the HTTP invoker at /remoting/QueryService,
 * and the web application as such a client (with remote_cache) in a third JVM.
 */
public class SpringRemotingTest {

	private static Process webapp;
	private static String url;
	private static Process clientWebapp;
	private static String clientUrl;
	private static HttpServer zemanta;

	@BeforeClass
	public static void startWebapp() throws Exception {
		File conf = Mains.config(Files.createTempDirectory("qe-config").toFile(), "qe", "local_server=true");
		File log = File.createTempFile("webapp", ".log");
		log.deleteOnExit();
		webapp = RemoteProcess.start(RemoteProcess.java("-Dregistry.start=true", RemoteProcess.class.getName(), conf.getPath(),
				"webapp"), log, "url=");
		// The server's url is known only after the server has logged it. The client web
		// application below needs that url, so it cannot start any earlier.
		url = url(log);
		File clientConf = Mains.config(Files.createTempDirectory("qe-config").toFile(), "qe", "remote=true", "remote_method=Spring", "remote_cache=true");
		File clientLog = File.createTempFile("client-webapp", ".log");
		clientLog.deleteOnExit();
		clientWebapp = RemoteProcess.start(RemoteProcess.java("-Dqes_service_url=" + url + "/remoting/QueryService",
				RemoteProcess.class.getName(), clientConf.getPath(), "webapp"), clientLog, "url=");
		clientUrl = url(clientLog);
		zemanta = ZemantaStub.start(new String[0]);
	}

	private static String url(File log) throws Exception {
		// Takes the text after the first "url=" in the log, up to the next whitespace. If the log
		// holds no such text, find returns false and group throws IllegalStateException, which
		// aborts the class setup.
		Matcher m = Pattern.compile("url=(\\S+)").matcher(RemoteProcess.read(log));
		m.find();
		return m.group(1);
	}

	private static String getFromClient(String path) throws Exception {
		return IOUtils.toString(new URL(clientUrl + path), StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void stopWebapp() throws Exception {
		// The client web application is stopped before the server it calls, and the Zemanta HTTP
		// server is stopped last with no delay.
		RemoteProcess.stop(clientWebapp);
		RemoteProcess.stop(webapp);
		zemanta.stop(0);
	}

	@Test
	public void queryMappedThroughSpringHttpInvoker() throws Exception {
		File conf = Mains.config(Files.createTempDirectory("qe-config").toFile(), "qe", "remote=true", "remote_method=Spring");
		// This client gets the server address as a system property, and gets remote mode and the
		// Spring method from its own config file.
		String out = Mains.finish(RemoteProcess.java("-Dqes_service_url=" + url + "/remoting/QueryService",
				RemoteProcess.class.getName(), conf.getPath(), "client", "chest pain")).out;
		assertTrue(out, out.contains("service=QueryServiceCache"));
		assertTrue(out, out.contains("map chest pain=[1002] full=true"));
	}

	@Test
	public void cachedAnswersKeptApartPerMethod() throws Exception {
		// The same query is sent with two methods. The indexing method finds concept 1006 and the
		// exact method finds none. A client cache keyed on the query text alone would return the
		// first answer for both calls.
		String api = "/api?format=json&query=heart+attack+and+chest+pain&method=";
		String indexing = getFromClient(api + "AnalyzeQueryIndexing");
		assertTrue(indexing, indexing.contains("\"1006\":{"));
		String exactly = getFromClient(api + "AnalyzeQueryIndexingExactly");
		assertTrue(exactly, exactly.contains("\"health_concepts\":{}"));
	}

	@Test
	public void sentencesAndCategoriesAnsweredByServer() throws Exception {
		// The client web application is expected to pass sentence-level indexing and text
		// categorization on to the server and return both concepts, 1006 and 1015.
		String json = getFromClient("/api?format=json&method=AnalyzeQueryIndexingSentences&query=heart+attack+and+asthma");
		assertTrue(json, json.contains("\"1006\":{") && json.contains("\"1015\":{"));
		String page = getFromClient("/text?CategorizeText=1&text=Asthma+makes+breathing+hard.");
		assertTrue(page, page.contains("<tr><td>Top/Health/Conditions_and_Diseases/Respiratory_Disorders</td><td>1.0</td></tr>"));
	}
}
