package com.selrilin.stubs;

import com.selrilin.util.Config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * A stand-in for the Yahoo web search service, searching a local folder of documents and serving
 * them as web pages. GET <path>?query=q&results=n answers
 * ResultSet(totalResultsAvailable)/Result/Url; a document matches
 * when its text holds every word and every "quoted phrase" of the query (the word "and" is an
 * operator), ranked by the number of occurrences. GET /docs/<name> returns a document as text/html.
 * Run with [port [dir]]: port defaults to that of yahoo_search_url, dir to websearch_doc_dir.
 */
public class WebSearchStub implements HttpHandler {

	private static final Pattern QUERY_PART = Pattern.compile("\"([^\"]*)\"|(\\S+)");
	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	private final File dir;
	private HttpServer server;

	public WebSearchStub(File dir) {
		this.dir = dir;
	}

	public void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/docs/")) {
				File f = new File(dir, path.substring("/docs/".length()));
				if (f.isFile() && f.getParentFile().equals(dir)) {
					StubServer.reply(ex, 200, "text/html; charset=utf-8", FileUtils.readFileToString(f, StandardCharsets.UTF_8));
				} else {
					StubServer.reply(ex, 404, "text/plain", "not found");
				}
				return;
			}
			Map<String, String> params = StubServer.decode(ex.getRequestURI().getRawQuery());
			String query = params.get("query");
			int results = params.containsKey("results") ? Integer.parseInt(params.get("results")) : 10;
			List<Object[]> hits = search(query == null ? "" : query);
			int returned = Math.min(results, hits.size());
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<ResultSet totalResultsAvailable=\"").append(hits.size()).append("\">\n");
			int port = server.getAddress().getPort();
			for (int i = 0; i < returned; i++) {
				File f = (File) hits.get(i)[0];
				sb.append("<Result><Url>http://localhost:").append(port).append("/docs/")
						.append(StubServer.xml(f.getName())).append("</Url></Result>\n");
			}
			sb.append("</ResultSet>\n");
			StubServer.reply(ex, 200, "text/xml; charset=utf-8", sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** The matching documents as {file, occurrences}, most occurrences first. */
	private List<Object[]> search(String query) throws Exception {
		List<Pattern> parts = new ArrayList<Pattern>();
		Matcher m = QUERY_PART.matcher(query.toLowerCase());
		while (m.find()) {
			String part = m.group(1) != null ? m.group(1).trim() : m.group(2);
			if (part.length() > 0 && !part.equals("and")) {
				parts.add(Pattern.compile("\\b" + Pattern.quote(part).replace(" ", "\\E\\s+\\Q") + "\\b"));
			}
		}
		List<Object[]> hits = new ArrayList<Object[]>();
		File[] files = dir.listFiles();
		if (parts.isEmpty() || files == null) {
			return hits;
		}
		for (File f : files) {
			String text = TAG.matcher(FileUtils.readFileToString(f, StandardCharsets.UTF_8)).replaceAll(" ").toLowerCase();
			int count = 0;
			for (Pattern p : parts) {
				int n = 0;
				for (Matcher pm = p.matcher(text); pm.find(); ) {
					n++;
				}
				if (n == 0) {
					count = 0;
					break;
				}
				count += n;
			}
			if (count > 0) {
				hits.add(new Object[] { f, count });
			}
		}
		hits.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
		return hits;
	}

	public static HttpServer start(String[] args) throws Exception {
		File dir = new File(args.length > 1 ? args[1] : Config.getConfig("qe").getValue("websearch_doc_dir"));
		WebSearchStub stub = new WebSearchStub(dir);
		stub.server = StubServer.start("yahoo_search_url", args, stub);
		stub.server.createContext("/docs/", stub);
		System.out.println("searching " + dir.getCanonicalPath());
		return stub.server;
	}

	public static void main(String[] args) throws Exception {
		start(args);
	}
}
