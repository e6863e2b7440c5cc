package com.selrilin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the OpenCalais REST service (enlighten/rest, output xml/rdf). It takes the form
 * fields licenseID, content and paramsXML, finds entities in the content - medical conditions and
 * drugs from a small gazetteer, persons after a title (Dr., Mr., Mrs., Ms.) - and answers RDF/XML
 * with one resource per entity (type, name), one InstanceInfo per occurrence (subject, detection,
 * exact, offset, length), one RelevanceInfo per entity and the DocCat. With contentType TEXT/HTML
 * the markup is blanked out first, so offsets still count in the posted content.
 * Run: StubServer port from args[0] or from calais.api.url.
 */
public class CalaisStub implements HttpHandler {

	private static final String C = "http://s.opencalais.com/1/pred/";
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern CONTENT_TYPE = Pattern.compile("contentType=\"([^\"]*)\"");
	private static final Map<String, Pattern> TYPES = new LinkedHashMap<String, Pattern>();
	static {
		TYPES.put("MedicalCondition", Pattern.compile("\\b(diabetes|hypertension|asthma|influenza|flu|common cold"
				+ "|pneumonia|bronchitis|migraine|arthritis|cancer|depression|anxiety|obesity|stroke"
				+ "|heart attack|heart disease|high blood pressure|high cholesterol)\\b", Pattern.CASE_INSENSITIVE));
		TYPES.put("Drug", Pattern.compile("\\b(aspirin|ibuprofen|acetaminophen|insulin|metformin|lisinopril"
				+ "|atorvastatin|amoxicillin|penicillin|prednisone|albuterol|warfarin)\\b", Pattern.CASE_INSENSITIVE));
		TYPES.put("Person", Pattern.compile("\\b(?:Dr|Mr|Mrs|Ms)\\.?\\s+([A-Z][a-z]+(?:\\s+[A-Z][a-z]+)?)"));
	}

	public void handle(HttpExchange ex) {
		try {
			Map<String, String> form = StubServer.decode(StubServer.body(ex));
			String content = form.get("content");
			if (content == null) {
				StubServer.reply(ex, 400, "text/plain", "no content");
				return;
			}
			Matcher ct = CONTENT_TYPE.matcher(String.valueOf(form.get("paramsXML")));
			if (ct.find() && !ct.group(1).equalsIgnoreCase("TEXT/TXT")) {
				StringBuffer sb = new StringBuffer();
				Matcher m = TAG.matcher(content);
				while (m.find()) {
					m.appendReplacement(sb, m.group().replaceAll("(?s).", " "));
				}
				m.appendTail(sb);
				content = sb.toString();
			}
			StubServer.reply(ex, 200, "text/xml; charset=utf-8", rdf(content));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static String rdf(String text) {
		String doc = "http://d.opencalais.com/dochash-1/h" + Integer.toHexString(text.hashCode());
		// entity uri -> {type, name, occurrences}
		Map<String, Object[]> entities = new LinkedHashMap<String, Object[]>();
		StringBuilder inst = new StringBuilder();
		int n = 0;
		for (Map.Entry<String, Pattern> type : TYPES.entrySet()) {
			Matcher m = type.getValue().matcher(text);
			while (m.find()) {
				String name = m.group(1).replaceAll("\\s+", " ");
				String key = type.getKey() + ":" + name.toLowerCase();
				String uri = "http://d.opencalais.com/genericHasher-1/e" + Integer.toHexString(key.hashCode());
				Object[] e = entities.get(uri);
				if (e == null) {
					e = new Object[] { type.getKey(), name, 0 };
					entities.put(uri, e);
				}
				e[2] = (Integer) e[2] + 1;
				String detection = "[" + text.substring(Math.max(0, m.start() - 30), m.start()) + "]"
						+ m.group() + "[" + text.substring(m.end(), Math.min(text.length(), m.end() + 30)) + "]";
				inst.append(description(doc + "/Instance/" + (++n), "sys/InstanceInfo"))
						.append(" <c:docId rdf:resource=\"").append(doc).append("\"/>\n")
						.append(" <c:subject rdf:resource=\"").append(uri).append("\"/>\n")
						.append(" <c:detection>").append(StubServer.xml(detection)).append("</c:detection>\n")
						.append(" <c:exact>").append(StubServer.xml(m.group())).append("</c:exact>\n")
						.append(" <c:offset>").append(m.start()).append("</c:offset>\n")
						.append(" <c:length>").append(m.end() - m.start()).append("</c:length>\n")
						.append("</rdf:Description>\n");
			}
		}
		int max = 0;
		boolean medical = false;
		for (Object[] e : entities.values()) {
			max = Math.max(max, (Integer) e[2]);
			medical |= !"Person".equals(e[0]);
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:c=\"").append(C).append("\">\n");
		sb.append(description(doc + "/cat/1", "cat/DocCat"))
				.append(" <c:docId rdf:resource=\"").append(doc).append("\"/>\n")
				.append(" <c:category rdf:resource=\"http://d.opencalais.com/cat/Calais/")
				.append(medical ? "HealthMedicalPharma" : "Other").append("\"/>\n")
				.append(" <c:categoryName>").append(medical ? "Health_Medical_Pharma" : "Other")
				.append("</c:categoryName>\n</rdf:Description>\n");
		n = 0;
		for (Map.Entry<String, Object[]> e : entities.entrySet()) {
			Object[] v = e.getValue();
			sb.append(description(e.getKey(), "em/e/" + v[0]))
					.append(" <c:name>").append(StubServer.xml((String) v[1])).append("</c:name>\n</rdf:Description>\n");
			sb.append(description(doc + "/Relevance/" + (++n), "sys/RelevanceInfo"))
					.append(" <c:docId rdf:resource=\"").append(doc).append("\"/>\n")
					.append(" <c:subject rdf:resource=\"").append(e.getKey()).append("\"/>\n")
					.append(" <c:relevance>").append(String.format(java.util.Locale.ROOT, "%.3f", (Integer) v[2] / (double) max))
					.append("</c:relevance>\n</rdf:Description>\n");
		}
		sb.append(inst).append("</rdf:RDF>\n");
		return sb.toString();
	}

	private static String description(String about, String type) {
		return "<rdf:Description rdf:about=\"" + about + "\">\n <rdf:type rdf:resource=\"http://s.opencalais.com/1/type/"
				+ type + "\"/>\n";
	}

	public static HttpServer start(String[] args) throws Exception {
		return StubServer.start("calais.api.url", args, new CalaisStub());
	}

	public static void main(String[] args) throws Exception {
		start(args);
	}
}
