package com.selrilin.stubs;

import com.selrilin.util.Config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A stand-in for the NCBI E-utilities of PubMed, answering from a file of stored citations (a
 * PubmedArticleSet). GET <base>/esearch.fcgi?db=pubmed&field=auth&term=<last name> <initials>
 * [&retmax=n&sort=pub+date] answers eSearchResult/IdList/Id with the
 * PMIDs of the citations having an author of that last name whose initials start with the given
 * ones, newest first for sort=pub date; GET <base>/efetch.fcgi?db=pubmed&id=a,b,c answers a
 * PubmedArticleSet with those stored citations, in the order asked.
 * Run with [port [citation file]]: port defaults to that of ncbi_eutils_url, the file to
 * ncbi_stub_citation_file (both in the "qe-txn" config).
 */
public class EutilsStub implements HttpHandler {

	private static final List<String> MONTHS = Arrays.asList("jan", "feb", "mar", "apr", "may", "jun", "jul",
			"aug", "sep", "oct", "nov", "dec");

	/** A stored citation: its XML, its authors as "last name|initials" (lower case), its date. */
	private static class Citation {
		String xml;
		List<String> authors = new ArrayList<String>();
		int date;
	}

	private final Map<String, Citation> citations = new LinkedHashMap<String, Citation>();

	public EutilsStub(File file) throws Exception {
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		NodeList articles = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getElementsByTagName("PubmedArticle");
		for (int i = 0; i < articles.getLength(); i++) {
			Element article = (Element) articles.item(i);
			Citation c = new Citation();
			StringWriter sw = new StringWriter();
			tf.transform(new DOMSource(article), new StreamResult(sw));
			c.xml = sw.toString();
			NodeList authors = article.getElementsByTagName("Author");
			for (int a = 0; a < authors.getLength(); a++) {
				Element author = (Element) authors.item(a);
				c.authors.add((text(author, "LastName") + "|" + text(author, "Initials")).toLowerCase());
			}
			String month = text(article, "Month").toLowerCase();
			c.date = Integer.parseInt(text(article, "Year")) * 100 + MONTHS.indexOf(month.length() > 3 ? month.substring(0, 3) : month) + 1;
			citations.put(text(article, "PMID"), c);
		}
	}

	private static String text(Element e, String tag) {
		NodeList list = e.getElementsByTagName(tag);
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
	}

	public void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = StubServer.decode(ex.getRequestURI().getRawQuery());
			if (path.endsWith("/esearch.fcgi")) {
				StubServer.reply(ex, 200, "text/xml; charset=utf-8", search(params));
			} else if (path.endsWith("/efetch.fcgi")) {
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PubmedArticleSet>\n");
				String ids = params.get("id");
				for (String id : (ids == null ? "" : ids).split(",")) {
					Citation c = citations.get(id.trim());
					if (c != null) {
						sb.append(c.xml).append("\n");
					}
				}
				sb.append("</PubmedArticleSet>\n");
				StubServer.reply(ex, 200, "text/xml; charset=utf-8", sb.toString());
			} else {
				StubServer.reply(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** Author search: the term is "<last name> <initials>"; other fields find nothing. */
	private String search(Map<String, String> params) {
		String term = params.containsKey("term") ? params.get("term").trim().toLowerCase() : "";
		int sp = term.lastIndexOf(' ');
		String last = sp > 0 ? term.substring(0, sp).trim() : term;
		String initials = sp > 0 ? term.substring(sp + 1) : "";
		List<String> ids = new ArrayList<String>();
		if ("auth".equals(params.get("field")) && last.length() > 0) {
			for (Map.Entry<String, Citation> e : citations.entrySet()) {
				for (String author : e.getValue().authors) {
					if (author.startsWith(last + "|" + initials)) {
						ids.add(e.getKey());
						break;
					}
				}
			}
		}
		if ("pub date".equals(params.get("sort"))) {
			ids.sort((a, b) -> citations.get(b).date - citations.get(a).date);
		}
		int retmax = params.containsKey("retmax") ? Integer.parseInt(params.get("retmax")) : 20;
		List<String> page = ids.subList(0, Math.min(retmax, ids.size()));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<eSearchResult><IdList>");
		for (String id : page) {
			sb.append("<Id>").append(id).append("</Id>");
		}
		sb.append("</IdList></eSearchResult>\n");
		return sb.toString();
	}

	public static HttpServer start(String[] args) throws Exception {
		File file = new File(args.length > 1 ? args[1] : Config.getConfig("qe-txn").getValue("ncbi_stub_citation_file"));
		System.out.println("citations " + file);
		return StubServer.start("qe-txn", "ncbi_eutils_url", args, new EutilsStub(file));
	}

	public static void main(String[] args) throws Exception {
		start(args);
	}
}
