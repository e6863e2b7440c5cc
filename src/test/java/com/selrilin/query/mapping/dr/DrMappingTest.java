package com.selrilin.query.mapping.dr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.Utils;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Doctor mapping in the query engine (tx_load_doctors=true): DrTaxon loads the doctor files of
 * data/qekb in the background when the query service starts.
 */
public class DrMappingTest {

	@Test
	public void specialtyAndCityGiveTheDoctorsThere() throws Exception {
		QueryEngine.getQueryService();
		// Polls up to 300 times 100 ms, 30 s in all, because DrTaxon loads in the background and
		// stays null until it is done.
		for (int i = 0; i < 300 && DrTaxon.getInstance() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull("doctor taxonomy loaded", DrTaxon.getInstance());

		HealthConceptMapper mapper = QueryEngine.getQueryService().getHealthConceptMapperForQuery("cardiologist boston");
		// The TreeSet sorts the lines, so the expected string does not depend on the mapper's
		// order.
		Set<String> doctors = new TreeSet<String>();
		for (DrConcept dr : mapper.getDrMapper().getConcepts()) {
			doctors.add(dr.getId() + " " + dr.getLastName() + " " + dr.getCity() + " " + dr.getSpecialtyNames());
		}
		assertEquals("[5001 Carter Boston [Cardiologist], 5002 Nguyen Boston [Cardiologist]]", doctors.toString());
		String json = Utils.convertHealthConceptMapperToJson(mapper);
		// The JSON keeps the mname key even when its value is empty.
		assertTrue(json, json.contains("\"mname\":\"\""));
		// Chicago is known from doctor-locations.txt only, in capitals
		mapper = QueryEngine.getQueryService().getHealthConceptMapperForQuery("heart specialist chicago");
		assertEquals("Patel", mapper.getDrMapper().getConcepts().get(0).getLastName());
		// a name, a two-word specialty, then a city that is not the doctor's
		mapper = QueryEngine.getQueryService().getHealthConceptMapperForQuery("linda nguyen heart specialist chicago");
		// The city counts for a named doctor too: Nguyen is in Boston, so no doctor is left.
		assertEquals(0, mapper.getDrMapper().getConcepts().size());
	}
}
