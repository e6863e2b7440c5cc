package com.selrilin.cre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.cre.input.Patient;
import com.selrilin.cre.input.WebForm;
import com.selrilin.query.remote.client.CreBean;

import com.selrilin.test.Mains;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rule engine over the guideline and rec-rules files of data/qekb/cre, asked the way RuleEngine's
 * own test and the /cre page ask it.
 */
public class RuleEngineTest {

	@BeforeClass
	public static void init() {
		RuleEngine.init();
	}

	/** A patient from the /cre form: the required fields blank unless given. */
	private static Patient patient(String... nameValues) {
		final Map<String, String> params = new HashMap<String, String>();
		for (String name : new String[] {"gender", "race", "condition", "disease", "symptom", "medication"}) {
			params.put(name, "");
		}
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
				RuleEngineTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
		WebForm form = new WebForm();
		form.parseInput(request, new CreBean());
		return form.getPatient();
	}

	private static String recs(String imuid, Patient patient) {
		Map<String, Recommendation> recs = RuleEngine.get().getRecommendations(imuid, patient);
		StringBuilder sb = new StringBuilder();
		for (String rec_id : new TreeSet<String>(recs.keySet())) {
			sb.append(rec_id).append("->").append(recs.get(rec_id).getId()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void mainPrintsGuidelineAndRecommendation() throws Exception {
		CreTaxon.main(new String[0]);
		String printed = Mains.stdout(() -> RuleEngine.main(new String[0]));
		assertTrue(printed, printed.contains("Screening for Breast Cancer"));
		assertTrue(printed, printed.contains("R1 -> R1:Screening mammography every 2 years"));
	}

	@Test
	public void formPatientsGetTheRecommendationsWhoseRulesHold() {
		assertEquals("R1->R1", recs("1021", patient("gender", "Female", "age", "55")));
		assertEquals("R2->R2", recs("1021", patient("gender", "female", "age", "45")));
		assertEquals("", recs("1021", patient("gender", "male", "age", "55")));
		// a blank age is left out, and a rule on a missing field does not hold
		assertEquals("", recs("1021", patient("gender", "female", "age", "")));

		String old = new SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(System.currentTimeMillis() - 200L * 24 * 3600 * 1000));
		String recent = new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime());
		assertEquals("R3->R3 R4->R4", recs("1001", patient("hgA1cTestDate", old, "medication", "Metformin , insulin")));
		assertEquals("", recs("1001", patient("hgA1cTestDate", recent, "medication", "insulin")));

		// one of two rules of a recommendation is enough
		assertEquals("R7->R7", recs("1005", patient("condition", "Obesity")));
		// the form shows a set as "a, b", and plain commas split it too
		assertEquals("R7->R7", recs("1005", patient("condition", "smoking, Obesity")));
		assertEquals("R7->R7", recs("1005", patient("condition", "smoking,Obesity")));
		// two recommendations whose holding rules have the same local id
		assertEquals("R6->R6 R7->R7", recs("1005", patient("age", "60", "highBloodPressure", "150", "bmi", "31")));
	}
}
