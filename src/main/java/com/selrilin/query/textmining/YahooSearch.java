package com.selrilin.query.textmining;

import com.selrilin.util.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Client of a web search service (the search endpoint named by yahoo_search_url). A query is sent
 * as GET url?query=...&results=n; the answer is a ResultSet whose attribute
 * totalResultsAvailable is the hit count and whose Result/Url elements are the pages found.
 */
public class YahooSearch {

	private static final Logger LOGGER = Logger.getLogger(YahooSearch.class);

	private String searchUrl;
	private int maxResults;

	public YahooSearch() {
		searchUrl = Config.getConfig("qe").getValue("yahoo_search_url");
		// Read once per instance from the "qe" config; 50 results when not set.
		maxResults = Config.getConfig("qe").getValueAsInt("yahoo_search_results", 50);
	}

	/**
	 * Searches for the term and writes the urls found, one a line, to urlFile.
	 */
	public List<String> searchForUrls(String term, File urlFile) {
		// On any failure the error is logged and the urls read so far are returned, so the list
		// may be full even when the file was not written.
		List<String> urls = new ArrayList<String>();
		try {
			NodeList nodes = search(term, maxResults).getElementsByTagName("Url");
			for (int i = 0; i < nodes.getLength(); i++) {
				urls.add(nodes.item(i).getTextContent().trim());
			}
			BufferedWriter writer = new BufferedWriter(new FileWriter(urlFile));
			for (String url : urls) {
				writer.write(url + "\n");
			}
			writer.close();
			LOGGER.info("search " + term + ": " + urls.size() + " urls -> " + urlFile);
		} catch (Exception e) {
			LOGGER.error("search failed for " + term + "; " + e, e);
		}
		return urls;
	}

	/**
	 * Returns the number of pages the query matches, 0 when the search fails.
	 */
	public int searchForCount(String query) {
		try {
			// Only one result is asked for, since only the count is read. A missing attribute, or
			// a count beyond int range, fails to parse and gives 0.
			String total = search(query, 1).getDocumentElement().getAttribute("totalResultsAvailable");
			return Integer.parseInt(total);
		} catch (Exception e) {
			LOGGER.error("search failed for " + query + "; " + e, e);
		}
		return 0;
	}

	private Document search(String query, int results) throws Exception {
		// The query is URL-encoded as UTF-8, e.g. "breast cancer" becomes "breast+cancer".
		URL url = new URL(searchUrl + "?query=" + URLEncoder.encode(query, "UTF-8") + "&results=" + results);
		InputStream in = url.openStream();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The answer is parsed without loading external entities or DTDs, so parsing makes no
			// further requests.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(in);
		} finally {
			// Closed also when parsing fails.
			in.close();
		}
	}
}
