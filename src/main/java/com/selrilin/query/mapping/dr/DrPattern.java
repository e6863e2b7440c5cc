/*
 * Parses a normalized doctor-search query into a doctor name, city, state, zip and specialty,
 * which it stores as fields read back through the getters. findDrPattern splits norm_query into
 * tokens and first takes the longest token prefix that DrTaxon knows as a name. The private find
 * methods then scan the remaining tokens left to right from a start index, returning the last
 * index they consumed so the next scan can begin after it. Most of them keep the longest match.
 * DrTaxon, LocationTaxon, SynonymConceptMap and ConceptTaxon must already be initialized.
 */
package com.selrilin.query.mapping.dr;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.Concept;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.LocationTaxon;
import com.selrilin.query.kb.SynonymConceptMap;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DrPattern implements Serializable {
	static final long serialVersionUID = -1l;
	private static final Logger LOGGER = Logger.getLogger(DrPattern.class);

	/**
	 * Matches a leading "doctor", "dr" or "dr." followed by whitespace. It is applied to the
	 * trimmed, lowercased raw query, so "Dr. Lee" qualifies and "Lee" does not.
	 */
	public static Pattern dr_qualifier_ptn = Pattern.compile("^(doctor|dr|dr\\.)\\s+");

	private String drName;
	private String city;
	private String state;
	private String zip;
	private String specialty;
	private int specialtyImuid;

	public String getDrName() {
		return drName;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public String getSpecialty() {
		return specialty;
	}

	public int getSpecialtyImuid() {
		return specialtyImuid;
	}

	/**
	 * Fields are set only when a lookup succeeds and are never cleared, so a second call on the
	 * same instance keeps earlier values. The raw query is used only for the qualifier check, and
	 * all matching uses norm_query. Any exception is logged, and fields already set stay as they
	 * are.
	 */
	public void findDrPattern(String query, String norm_query) {
		if (norm_query == null || norm_query.length() == 0)
			return;

		try {
			int last_index;
			String test;
			int start;
			String[] tokens = DrNormalizer.space_ptn.split(norm_query);

			// test dr name -- longest possible Dr name
			test = tokens[0];
			// -1 means no name matched. test keeps growing past a match so the longest known
			// prefix wins: for tokens "john smith boston", if "john smith" is a name, drName
			// becomes "john smith" and last_index 1.
			last_index = -1;
			if (DrTaxon.getInstance().hasNode(test)) {
				drName = test;
				last_index = 0;
			}
			for (int i = 1; i < tokens.length; ++i) {
				test += (" " + tokens[i]);
				if (DrTaxon.getInstance().hasNode(test)) {
					drName = test;
					last_index = i;
				}
			}
			// ambiguous dr names need a dr qualifier like Dr.
			if (DrTaxon.getInstance().isAmbiguousName(drName)) {
				// An ambiguous name is dropped unless the raw query starts with a qualifier such
				// as "dr.".
				Matcher m = dr_qualifier_ptn.matcher(query.trim().toLowerCase());
				if (!m.find()) {
					drName = null;
				}
			}

			// test specialty, city, zipcode, state
			if (drName == null) {
				// Without a name, only this order is recognized: a specialty, then a city
				// optionally followed by a state, or else a zip. Any other order leaves the
				// remaining fields unset.
				start = 0;
				last_index = findSpecialty(norm_query, start);
				if (specialty != null) { // specialty found firstly
					start = last_index + 1;
					if (start < tokens.length) {
						last_index = findCity(tokens, start);
						if (city != null) { // city follows specialty
							start = last_index + 1;
							if (start < tokens.length) {
								last_index = findState(tokens, start);
							}
						} else {
							// A zip is tried only when no city follows the specialty, and only the
							// single next token is checked.
							last_index = findZipcode(tokens, start);
						}
					}
				}
				return;
			}

			// test state or city after drName
			start = last_index + 1;
			if (start >= tokens.length)
				return;

			// After a name, the code accepts a state, or a city optionally followed by a state, or
			// else a specialty optionally followed by a city.
			last_index = findState(tokens, start);
			if (state == null) { // drName and no state
				last_index = findCity(tokens, start);
				if (city != null) { // city found firstly
					start = last_index + 1;
					if (start < tokens.length) {
						last_index = findState(tokens, start);
					}
				} else {
					// look for a specialty in the remaining tokens
					StringBuffer left = new StringBuffer();
					for (int i = start; i < tokens.length; ++i) {
						left.append(tokens[i] + " ");
					}
					// The index returned is relative to the rejoined text, so start is added to
					// make it an index into tokens.
					last_index = start + findSpecialty(left.toString(), 0);
					if (specialty != null) {
						start = last_index + 1;
						if (start < tokens.length) {
							last_index = findCity(tokens, start);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}

	/**
	 * Finds the longest state term starting at tokens[start]. It returns start both when nothing
	 * matched and when only the first token matched, so callers must check state rather than the
	 * index.
	 */
	private int findState(String[] tokens, int start) {
		int last_index = start;
		String test = tokens[start];
		Concept con = LocationTaxon.getInstance().getStateConceptForNormalizedTerm(test);
		if (con != null) {
			state = con.getConceptName();// not normalized;
		}
		if (tokens.length > start + 1) {
			for (int i = start + 1; i < tokens.length; ++i) {
				test += (" " + tokens[i]);
				con = LocationTaxon.getInstance().getStateConceptForNormalizedTerm(test);
				if (con != null) {
					state = con.getConceptName();// not normalized;
					last_index = i;
				}
			}
		}
		return last_index;
	}

	/**
	 * Same longest-match scan as findState, using city concepts and the concept's display name,
	 * normalized as the doctor maps hold cities.
	 */
	private int findCity(String[] tokens, int start) throws Exception {
		int last_index = start;
		String test = tokens[start];
		Concept con = LocationTaxon.getInstance().getCityConceptForNormalizedTerm(test);// normalized name of city;
		if (con != null) {
			city = LocationTaxon.getInstance().getLocationAnalyzer().normalizeString(con.getName());
		}
		if (tokens.length > start + 1) {
			for (int i = start + 1; i < tokens.length; ++i) {
				test += (" " + tokens[i]);
				con = LocationTaxon.getInstance().getCityConceptForNormalizedTerm(test);// normalized name of city;
				if (con != null) {
					city = LocationTaxon.getInstance().getLocationAnalyzer().normalizeString(con.getName());
					last_index = i;
				}
			}
		}
		return last_index;
	}

	private int findZipcode(String[] tokens, int start) {
		int last_index = start;
		String test = tokens[start];;
		Concept con = LocationTaxon.getInstance().getZipcodeConceptForNormalizedTerm(test);
		if (con != null) {
			zip = con.getName(); // not normalized;
		}
		return last_index;
	}

	/**
	 * Retokenizes query with the synonym map's analyzer and looks for the longest prefix known as
	 * a synonym. A single token is looked up as is, and longer prefixes in their alphaSort form.
	 * It returns the position of the last matched token among the analyzer's tokens, or start when
	 * no multi-token prefix matched. Among the concepts for the match, the first with class id 10
	 * sets specialty and specialtyImuid. specialtyImuid keeps its old value if the concept id is
	 * not an integer.
	 */
	private int findSpecialty(String query, int start) {
		int last_index = start;
		try {
			// longest token prefix that is a known synonym of a specialty concept (class 10)
			SynonymConceptMap map = SynonymConceptMap.getInstance();
			ConceptAnalyzer analyzer = map.getAnalyzer();
			String found = null;
			String found_sort = null;

			String[] tokens = analyzer.analyzeString(query, false);
			if (tokens != null && tokens.length > 0) {
				String test = tokens[0];
				if (map.hasNormalizedSynonym(test)) {
					found = test;
					found_sort = test;
				}
				for (int i = 1; i < tokens.length; ++i) {
					test += (" " + tokens[i]);
					String sort = analyzer.alphaSort(test);
					if (map.hasNormalizedSynonym(sort)) {
						found = test;
						found_sort = sort;
						last_index = i;
					}
				}
				if (found != null) {
					List<String> idList = map.getConceptsForNormalizedSynonym(found_sort);
					if (idList != null) {
						for (String id : idList) {
							CTNode con = ConceptTaxon.getInstance().getConceptNode(id);
							if (con != null && con.getClassId() == 10) {
								specialty = con.getCFN();
								try {
									specialtyImuid = Integer.parseInt(con.getConceptID());
								} catch (Exception e) {
								}
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
		return last_index;
	}

	@Override
	public String toString() {
		return drName + "|" + city + "|" + state + "|" + zip + "|" + specialty + "|" + specialtyImuid;
	}
}
