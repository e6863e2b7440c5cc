/*
 * Posts content to the Calais REST endpoint and returns its RDF/XML reply parsed into a
 * CalaisResult. The constructor copies the endpoint, license, submitter and timeout from the "qe"
 * configuration into static fields, so every instance uses whatever the most recent construction
 * loaded. postContent builds a form-encoded body holding the license, the content and a parameters
 * XML document, posts it, and hands the response stream to a fresh CalaisParser. On failure it
 * logs the error and returns null. main and the test helpers post a single file, or each file in a
 * directory, as HTML.
 */
package com.selrilin.query.textmining;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Client for Calais RESTful web service.
 * <p>
 * Output format used in this class in RDF/XML.
 */
public class CalaisWs {

	public static final Logger LOG = Logger.getLogger(CalaisWs.class);
	
	public static final String CONTENT_TYPE_TXT = "TEXT/TXT";
	public static final String CONTENT_TYPE_HTML = "TEXT/HTML";
	public static final String CONTENT_TYPE_XML = "TEXT/XML";

	public static final String OUTPUT_FORMAT_RDF = "xml/rdf";
	
	/**
	 * These initial values apply only until the first instance is built, because the constructor
	 * overwrites all four unconditionally.
	 */
	private static String apiUrl =  "http://api.opencalais.com/enlighten/rest/";
	private static String licenseId = "";
	private static String submitter = "demo-submitter";
	private static int timeout = 60;
		
	public CalaisWs() {
		apiUrl = Config.getConfig("qe").getValue("calais.api.url");
		licenseId = Config.getConfig("qe").getValue("calais.license.id");
		submitter = Config.getConfig("qe").getValue("calais.submitter");
		// The value is in seconds, and 60 is passed as the fallback.
		timeout = Config.getConfig("qe").getValueAsInt("calais.connection.timeout", 60);
		
	}
	
	/**
	 * Send plain text to Calais and get output in RDF format
	 * 
	 * @param id
	 * @param content
	 * @return
	 */
	public CalaisResult postContentText(String id, String content) {
		return postContent(id, CalaisWs.CONTENT_TYPE_TXT, content, CalaisWs.OUTPUT_FORMAT_RDF);
	}
	
	/**
	 * Send html to Calais and get output in RDF format
	 * 
	 * @param id
	 * @param content
	 * @return
	 */
	public CalaisResult postContentHTML(String id, String content) {
		return postContent(id, CalaisWs.CONTENT_TYPE_HTML, content, CalaisWs.OUTPUT_FORMAT_RDF);
	}
	
	/**
	 * Send XML to Calais
	 * 
	 * @param id
	 * @param title
	 * @param body
	 * @return
	 */
	public CalaisResult postContentXML(String id, String title, String body) {
		// Example: title "A" and body "B" give
		// <DOCUMENT><TITLE>A</TITLE><BODY>B</BODY></DOCUMENT>, which is then posted like any other
		// content.
		StringBuffer sb = new StringBuffer();
		sb.append("<DOCUMENT>");
		sb.append("<TITLE>" + title + "</TITLE>");
		sb.append("<BODY>" + body + "</BODY>");
		sb.append("</DOCUMENT>");		
		return postContent(id, CalaisWs.CONTENT_TYPE_HTML, sb.toString(), CalaisWs.OUTPUT_FORMAT_RDF);
	}
	
	public CalaisResult postContent(String id, String type, String content, String format) {
		CalaisResult results = null;
		try {			
			InputStream response = post(id, type, content, format);
			CalaisParser parser = new CalaisParser();
			parser.parseRdf(response);
			results = parser.getResult();
			// The profile walks every element, so it is built only when trace logging is enabled.
			if (LOG.isTraceEnabled()) {
				LOG.debug(results.profile());
			}
			LOG.debug("calais request=" + id + " " + results.toString());
		} catch (Exception e) {
			// Network errors, configuration errors and parse setup errors all end here, and the
			// caller then receives null rather than an empty result.
			LOG.error("failed calais request=" + id + "; " + e);
		}
		return results;
	}
	
	private InputStream post(String id, String type, String content, String format) throws Exception {
		
		// The capacity is the content length plus 1024 for the other fields; the builder grows if
		// URL encoding expands the content.
		StringBuilder sb = new StringBuilder(content.length() + 1024);
		// Every field is URL-encoded as UTF-8 because the body is sent as
		// application/x-www-form-urlencoded.
		sb.append("licenseID=").append(URLEncoder.encode(licenseId, "UTF-8"));
		sb.append("&content=").append(URLEncoder.encode(content, "UTF-8"));
		sb.append("&paramsXML=").append(URLEncoder.encode(getParamsXML(id, type, format), "UTF-8"));

		URLConnection connection = new URL(apiUrl).openConnection();
		connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// URL-encoded text is pure ASCII, so the character count used here matches the byte count
		// written.
		connection.addRequestProperty("Content-Length", String.valueOf(sb.length()));
		connection.setDoOutput(true);
		
		// set connection timeout to specified seconds
		connection.setConnectTimeout(timeout * 1000);
		
		OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
		writer.write(sb.toString());
		// Closing the writer flushes the whole body before the response is requested.
		writer.close();
		// The connection is already open after getOutputStream, so URLConnection ignores this
		// call.
		connection.connect();
		
		// The caller, CalaisParser, reads the response from this stream.
		return connection.getInputStream();
	}

	/**
	 * Builds the paramsXML field: the content type and output format, a request for relevance
	 * scores, the caller's id as externalID, and the configured submitter.
	 */
	private String getParamsXML(String id, String contentType, String outputFormat) {
		StringBuffer sb = new StringBuffer();
		sb.append("<c:params xmlns:c=\"http://s.opencalais.com/1/pred/\" ");
		sb.append("xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n");
		sb.append("<c:processingDirectives c:contentType=\"" + contentType + "\" ");
		sb.append("c:outputFormat=\"" + outputFormat + "\" c:calculateRelevanceScore=\"true\">\n");
		sb.append("</c:processingDirectives>\n");
		sb.append("<c:userDirectives c:allowDistribution=\"true\" ");
		sb.append("c:allowSearch=\"true\" ");
		sb.append("c:externalID=\"" + id + "\" ");
		sb.append("c:submitter=\"" + submitter + "\">\n");
		sb.append("</c:userDirectives>\n");
		sb.append("<c:externalMetadata>\n");
		sb.append("</c:externalMetadata>\n");
		sb.append("</c:params>\n");
		return sb.toString();
	}
	
	private String getResponseAsString(InputStream instream) {
		StringBuffer response = new StringBuffer();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(instream));
			String str;
			while (null != (str = in.readLine())) {
				response.append(str);
			}
			in.close();
		} catch (Exception e) {
			LOG.error("failed to read response", e);
		}
		return response.toString();
	}
	
	public static void main(String[] args) {
		String usage = "CalaisWs [-d dir] file ";
		
		try {
			String dir = null;
			String file = null;
			
			// "-d" takes the next argument as the directory, and any other argument is taken as
			// the file; a later occurrence replaces an earlier one, and a trailing "-d" throws,
			// which prints the usage text.
			for (int i = 0 ; i < args.length ; i++) {
				if (args[i].equals("-d")) {
					i++;
					dir = args[i];
				} else {
					file = args[i];
				}
			}
			
			CalaisWs service = new CalaisWs();
			if (dir != null) {
				service.testDir(new File(dir));
			}
			if (file != null) {
				// A single file is always posted with id "1".
				service.testFile("1", new File(file));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(usage);
		}
	}
	
	public void testUrls() {
		
	}
	
	public void testDir(File dir) throws Exception {
		// listFiles returns null for a path that is not a directory, which makes the loop throw to
		// the caller.
		File[] files = dir.listFiles();
		int i = 1;
		for (File file: files) {
			// Ids are 1-based positions in the listing order.
			testFile(String.valueOf(i++), file);
		}
	}
	
	public void testFile(String id, File file) throws Exception {
		String content = Utils.readTextAsString(file);
		System.out.println(file.getCanonicalPath());
		// The result is not kept; the reply shows up only through postContent's debug logging.
		postContentHTML(id, content);
	}
	
}
