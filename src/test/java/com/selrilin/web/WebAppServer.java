package com.selrilin.web;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application for tests: src/main/webapp (WEB-INF/web.xml and the JSP pages) with the
 * classes of the test classpath, served by embedded Jetty on a free port of localhost. It starts
 * once per test JVM, on first use, and runs until the JVM ends; the query engine behind it is the
 * test JVM's own (same KB, same in-memory DB, same singletons). With local_server=false the KB
 * loads on the first request that maps (e.g. /query), not at start.
 *
 * <pre>
 * String html = WebAppServer.get("/query?query=chest+pain&amp;AnalyzeQuery=1");   // body of a GET
 * String json = WebAppServer.post("/api", "method=AnalyzeQuery&amp;query=chest+pain&amp;format=json");
 * WebAppServer.Reply r = WebAppServer.request("GET", "/solr", null);        // status, type, body
 * String base = WebAppServer.baseUrl();                                      // http://localhost:PORT
 * </pre>
 * Paths start with "/"; a POST body is form data (application/x-www-form-urlencoded, UTF-8) whose
 * values the caller encodes. An error status does not throw: its body (Jetty's error page) is
 * returned.
 */
public class WebAppServer {

	private static Server server;
	private static String baseUrl;

	/** the status, content type and body of one reply */
	public static class Reply {
		public int status;
		public String type;
		public String body;
	}

	public static synchronized String baseUrl() {
		if (server == null) {
			start();
		}
		return baseUrl;
	}

	private static void start() {
		try {
			// Jetty logs to stderr: its slf4j route would meet the old slf4j-log4j12 binding of the classpath
			if (System.getProperty("org.eclipse.jetty.util.log.class") == null) {
				System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
				System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
			}
			String maindir = System.getProperty("maindir", System.getProperty("user.dir"));
			WebAppContext webapp = new WebAppContext();
			webapp.setContextPath("/");
			webapp.setResourceBase(new File(maindir, "src/main/webapp").getPath());
			// the servlets and beans come from the test classpath
			webapp.setParentLoaderPriority(true);
			// JSP support, as the jetty plugin sets it up
			webapp.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
			webapp.setThrowUnavailableOnStartupException(true);

			Server s = new Server(new InetSocketAddress("localhost", 0));
			s.setHandler(webapp);
			s.start();
			server = s;
			// stopping removes the temporary directory of the compiled pages
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						server.stop();
					} catch (Exception e) {
					}
				}
			});
			baseUrl = "http://localhost:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException("web application did not start: " + e, e);
		}
	}

	public static String get(String path) throws IOException {
		return request("GET", path, null).body;
	}

	public static String post(String path, String form) throws IOException {
		return request("POST", path, form).body;
	}

	public static Reply request(String method, String path, String form) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
		con.setRequestMethod(method);
		if (form != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		Reply reply = new Reply();
		reply.status = con.getResponseCode();
		reply.type = con.getContentType();
		InputStream in = reply.status < 400 ? con.getInputStream() : con.getErrorStream();
		reply.body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		return reply;
	}
}
