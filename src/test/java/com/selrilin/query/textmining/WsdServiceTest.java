package com.selrilin.query.textmining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selrilin.query.remote.client.QueryServiceServlet;
import com.selrilin.query.remote.client.WsdBean;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The word sense service, trained from kb_dir/wsd, directly and through the /wsd page
 * (AnalyzeSense) of QueryServiceServlet.
 */
public class WsdServiceTest {

	/**
	 * Posts the parameters to QueryServiceServlet at the path and returns the request attributes,
	 * with the page forwarded to under "forward".
	 */
	static Map<String, Object> post(String path, String... params) throws Exception {
		final Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			parameters.put(params[i], params[i + 1]);
		}
		final Map<String, Object> attributes = new HashMap<String, Object>();
		final String servletPath = path;
		final RequestDispatcher dispatcher = (RequestDispatcher) Proxy.newProxyInstance(
				RequestDispatcher.class.getClassLoader(), new Class[] { RequestDispatcher.class }, (p, m, a) -> null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
				HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getServletPath": return servletPath;
					case "getParameter": return parameters.get(a[0]);
					case "setAttribute": attributes.put((String) a[0], a[1]); return null;
					case "getRequestDispatcher": attributes.put("forward", a[0]); return dispatcher;
					default: return null;
					}
				});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
				HttpServletResponse.class.getClassLoader(), new Class[] { HttpServletResponse.class }, (p, m, a) -> null);
		new QueryServiceServlet().doPost(request, response);
		return attributes;
	}

	@Test
	public void classifiesTwoSensesOfCold() {
		WsdService wsd = WsdService.get();
		assertEquals(Arrays.asList("cold", "culture", "discharge"), wsd.getSupportedTermList());
		assertEquals("[illness]", wsd.classifySentence("cold", "I caught a cold and have a runny nose.").getSenseId());
		assertEquals("[temperature]", wsd.classifySentence("cold", "Her hands are cold in the winter weather.").getSenseId());
	}

	@Test
	public void senseAnalysisPageSkipsUnsupportedTerms() throws Exception {
		Map<String, Object> attrs = post("/wsd", "AnalyzeSense", "Analyze", "text", "I have a cold and a headache.");
		assertEquals("senseAnalysis.jsp", attrs.get("forward"));
		List<ContextTermSense> senses = ((WsdBean) attrs.get(WsdBean.BEAN_NAME)).getTermSenses();
		// headache maps to a concept but has no classifier
		assertEquals(1, senses.size());
		assertEquals("cold", senses.get(0).getTerm());
		assertEquals("[illness]", senses.get(0).getSenseId());
		assertFalse(WsdService.get().hasTerm("headache"));
	}
}
