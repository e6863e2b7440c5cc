/*
 * Renders pharmacy, doctor and clinic link lines. createRecommendations, run from the constructor,
 * has an empty body, and with no link set, getRecommendations returns an empty string.
 */
package com.selrilin.query;

import java.util.List;

public class LocalSearchRems implements SearchRems {

	protected List[] concepts;

	protected String eol;

	protected String rx_link;

	protected String doc_link;

	protected String clinic_link;

	public LocalSearchRems(List[] concepts, String eol) {
		this.concepts = concepts;
		this.eol = eol;
		createRecommendations();
	}

	public void createRecommendations() {
	}

	public String getRecommendations() {
		StringBuffer sb = new StringBuffer();
		if (rx_link != null) {
			sb.append("pharmacies: " + rx_link + eol);
		}
		if (doc_link != null) {
			sb.append("doctors: " + doc_link + eol);
		}
		if (clinic_link != null) {
			sb.append("clinics: " + clinic_link + eol);
		}
		return sb.toString();
	}
}
