package com.selrilin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the Zemanta REST service (method zemanta.suggest with return_categories=dmoz).
 * It categorises the posted text into DMOZ categories by counting the category keywords among the
 * text's words; a category's confidence is its share of all keyword hits. Answers in the XML
 * layout of format=xml: rsp/status, rsp/categories/category(name, confidence, categorization).
 * Run: StubServer port from args[0] or from zm_api_url.
 */
public class ZemantaStub implements HttpHandler {

	private static final Map<String, String[]> CATEGORIES = new LinkedHashMap<String, String[]>();
	static {
		CATEGORIES.put("Top/Health/Conditions_and_Diseases/Respiratory_Disorders", new String[] {
				"asthma", "lung", "lungs", "breathing", "bronchitis", "pneumonia", "cough", "coughing",
				"cold", "flu", "influenza", "respiratory", "wheezing" });
		CATEGORIES.put("Top/Health/Conditions_and_Diseases/Endocrine_Disorders/Diabetes", new String[] {
				"diabetes", "diabetic", "insulin", "glucose", "sugar", "blood", "pancreas", "a1c" });
		CATEGORIES.put("Top/Health/Conditions_and_Diseases/Cardiovascular_Disorders", new String[] {
				"heart", "cardiac", "hypertension", "cholesterol", "artery", "arteries", "stroke",
				"cardiovascular", "pressure", "attack" });
		CATEGORIES.put("Top/Health/Conditions_and_Diseases/Cancer", new String[] {
				"cancer", "tumor", "tumour", "chemotherapy", "oncology", "malignant", "biopsy", "metastasis" });
		CATEGORIES.put("Top/Health/Pharmacy/Drugs_and_Medications", new String[] {
				"drug", "drugs", "medication", "medications", "dose", "tablet", "tablets", "aspirin",
				"ibuprofen", "prescription", "pharmacy", "metformin" });
		CATEGORIES.put("Top/Health/Nutrition", new String[] {
				"diet", "vitamin", "vitamins", "nutrition", "food", "foods", "calories", "protein", "fiber" });
		CATEGORIES.put("Top/Health/Mental_Health", new String[] {
				"depression", "anxiety", "stress", "mental", "mood", "panic", "psychiatric" });
		CATEGORIES.put("Top/Sports", new String[] {
				"game", "team", "ball", "player", "players", "match", "score", "season", "coach" });
		CATEGORIES.put("Top/Computers", new String[] {
				"computer", "computers", "software", "internet", "program", "network", "data" });
	}

	public void handle(HttpExchange ex) {
		try {
			Map<String, String> form = StubServer.decode(StubServer.body(ex));
			if (!"zemanta.suggest".equals(form.get("method")) || form.get("text") == null) {
				StubServer.reply(ex, 200, "text/xml; charset=utf-8",
						"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rsp><status>fail</status></rsp>\n");
				return;
			}
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rsp>\n<status>ok</status>\n<categories>\n");
			for (String[] cat : categorize(form.get("text"))) {
				sb.append("<category><name>").append(cat[0]).append("</name><confidence>").append(cat[1])
						.append("</confidence><categorization>DMOZ</categorization></category>\n");
			}
			sb.append("</categories>\n</rsp>\n");
			StubServer.reply(ex, 200, "text/xml; charset=utf-8", sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** The categories with keyword hits, most hits first, as {name, confidence}. */
	static List<String[]> categorize(String text) {
		Map<String, Integer> hits = new LinkedHashMap<String, Integer>();
		int total = 0;
		String[] words = text.toLowerCase().split("[^a-z0-9]+");
		for (Map.Entry<String, String[]> cat : CATEGORIES.entrySet()) {
			int n = 0;
			for (String word : words) {
				for (String kw : cat.getValue()) {
					if (kw.equals(word)) {
						n++;
					}
				}
			}
			if (n > 0) {
				hits.put(cat.getKey(), n);
				total += n;
			}
		}
		List<String[]> list = new ArrayList<String[]>();
		while (!hits.isEmpty()) {
			String best = null;
			for (String cat : hits.keySet()) {
				if (best == null || hits.get(cat) > hits.get(best)) {
					best = cat;
				}
			}
			list.add(new String[] { best, String.format(java.util.Locale.ROOT, "%.3f", hits.remove(best) / (double) total) });
		}
		return list;
	}

	public static HttpServer start(String[] args) throws Exception {
		return StubServer.start("zm_api_url", args, new ZemantaStub());
	}

	public static void main(String[] args) throws Exception {
		start(args);
	}
}
