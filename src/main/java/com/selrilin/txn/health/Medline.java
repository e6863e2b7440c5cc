/*
 * Queries PubMed through the NCBI E-utilities service: searchAuthor runs one esearch request for
 * an author term, then a single efetch request for all returned ids in XML, and parses each
 * article into a Pub with title, affiliation and authors. The base address comes from the "qe-txn"
 * config key ncbi_eutils_url, with a built-in default. fetch returns a null document when the
 * status is not 200 or the request or parse fails, and the parsers then throw, so the caller sees
 * an exception.
 */
package com.selrilin.txn.health;

import com.selrilin.util.Config;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Medline {
	private static final Logger LOGGER = Logger.getLogger(Medline.class);
	
	/**
	 * Read once, when the class is initialised; later config changes do not affect these URLs.
	 */
	private static final String api_url = Config.getConfig("qe-txn").getValue("ncbi_eutils_url", "http://eutils.ncbi.nlm.nih.gov/entrez/eutils");
	public static final String api_search_url = api_url + "/esearch.fcgi?db=pubmed";
	public static final String api_fetch_url = api_url + "/efetch.fcgi?db=pubmed";
	
	public class Pub {
		public String title;
		public String affiliation;
		public List<Author> authors = new ArrayList<Author>();
	}
	
	/**
	 * toString prints "foreName initials lastName", for example "John J Smith"; a missing part
	 * prints as "null".
	 */
	public class Author {
		public String lastName;
		public String foreName;
		public String initials;
		
		public String toString() {
			return foreName + " " + initials + " " + lastName; 
		}
	}
	
	public List<Pub> searchAuthor(String lastname, String firstname) throws Exception {
		List<Pub> pub_list = new ArrayList<Pub>();
		// The term is the URL-encoded last name, a "+", and the first character of the first name,
		// so "Smith","John" searches "Smith+J" in the author field. At most 100 ids come back,
		// sorted by publication date.
		String search_url = api_search_url + "&field=auth&retmax=100&sort=pub+date&term="
			+ URLEncoder.encode(lastname, "UTF-8") + "+" + firstname.charAt(0);
		Document doc_id = fetch(search_url);
		List<String> id_list = parseIds(doc_id);
		if (id_list.size() > 0) {
			// Joins the ids with commas, so [11, 22, 33] becomes "11,22,33", and all of them are
			// fetched in one request.
			StringBuffer param_id = new StringBuffer();
			param_id.append(id_list.get(0));
			for (int i=1; i<id_list.size(); i++) {
				param_id.append("," + id_list.get(i));
			}
			String fetch_url = api_fetch_url + "&retmode=xml&id=" + param_id;
			Document doc_pub = fetch(fetch_url);
			pub_list = parsePubs(doc_pub);
		}
		return pub_list;
	}
	
	/**
	 * fetch url data and parse xml
	 */
	private Document fetch(String url) {
		Document doc = null;
		LOGGER.debug("fetch url: " + url);
		HttpClient client = new HttpClient();
		GetMethod method = new GetMethod(url);
		try {			
			method.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
		    int statusCode = client.executeMethod(method);
		    if (statusCode != HttpStatus.SC_OK) {
		      LOGGER.debug("exexuteMethod failed: " + method.getStatusLine());
		    } else {
		    	InputStream rstream = method.getResponseBodyAsStream();
		    	SAXBuilder builder = new SAXBuilder();
		    	// do not resolve external entities or load external DTDs from the response
		    	builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    	builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    	doc = builder.build(rstream); 
		    }
		    method.releaseConnection();
		} catch (Exception e) {
			LOGGER.error("failed to fetch: " + url + "; " + e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		return doc;
	}
	
	/**
	 * parse idlist from pubmed search results
	 */
	private List<String> parseIds(Document doc) throws Exception {
		List<String> ids = new ArrayList<String>();
		Element root = doc.getRootElement();
		Element e_idlist = root.getChild("IdList");
		List<Element> e_ids = e_idlist.getChildren("Id");
		for (Element e_id : e_ids) {
			ids.add(e_id.getValue());
		}
		return ids;
	}
	
	/**
	 * parse pubmed data from pubmed fetch results
	 */
	private List<Pub> parsePubs(Document doc) { 
		List<Pub> pubs = new ArrayList<Pub>();
		List<Element> e_parts = doc.getRootElement().getChildren("PubmedArticle");
		for (Element e_part : e_parts) {
			Pub pub = new Pub();
			Element e_cita = e_part.getChild("MedlineCitation");
			Element e_article = e_cita.getChild("Article");
			String title = e_article.getChildText("ArticleTitle");
			pub.title = title;
			String affiliation = e_article.getChildText("Affiliation");
			pub.affiliation = affiliation;
			List<Element> e_authlist = e_article.getChild("AuthorList").getChildren("Author");
			for (Element e_auth : e_authlist) {
				Author auth = new Author();
				auth.foreName = e_auth.getChildText("ForeName");
				auth.initials = e_auth.getChildText("Initials");
				auth.lastName = e_auth.getChildText("LastName");
				pub.authors.add(auth);
			} 
			pubs.add(pub);
		}
		return pubs;
	}
	
}
