/*
 * Builds follow-up search links for the disease concepts found in a query and renders them as
 * labeled lines. The constructor stores the per-class concept lists and the line separator, then
 * runs createRecommendations, which reads the list in slot 1. getRecommendations later joins
 * whichever link fields were filled. One mapped disease gets symptom, diagnosis, medication and
 * treatment links, while several diseases share one combined symptom entry.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTNode;

import java.util.List;

public class DiseaseSearchRems implements SearchRems {

	protected List[] concepts;

	protected String eol;

	protected String symptom_link;

	protected String treatment_link;

	protected String dx_link;

	protected String drug_link;

	protected String risk_link;

	protected String cause_link;

	public DiseaseSearchRems(List[] concepts, String eol) {
		this.concepts = concepts;
		this.eol = eol;
		// Links are computed here, so getRecommendations needs no further setup.
		createRecommendations();
	}

	public void createRecommendations() {
		try {
			List diseases = concepts[1];
			if (diseases.size() == 1) {
				if (diseases.get(0) instanceof MappedQueryConcept) {
					CTNode node = ((MappedQueryConcept) diseases.get(0)).getConcept();
					recommendForOneDisease(node);
				}
			} else {
				// With several diseases, one line is collected per mapped node; for example, two
				// diseases give "for A: link" and "for B: link", each ending in eol. An empty list
				// leaves symptom_link null.
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < diseases.size(); i++) {
					if (diseases.get(i) instanceof MappedQueryConcept) {
						CTNode node = ((MappedQueryConcept) diseases.get(i)).getConcept();
						if (node != null) {
							sb.append("for " + node.getConceptName() + ": "
									+ (new AttrSearchLinks(node, 3)).getLink() + eol);
						}
					}
				}

				if (sb.length() > 0) {
					symptom_link = sb.toString();
				}
			}

		} catch (Exception e) {
			// Failures are only printed, so fields assigned before the failure stay and
			// getRecommendations can still render a partial result.
			e.printStackTrace();
		}
	}

	private void recommendForOneDisease(CTNode disease_node) throws Exception {
		if (disease_node != null) {
			symptom_link = (new AttrSearchLinks(disease_node, 3)).getLink();
			// Extra links are added only when slots 4, 2 or 3 also hold a list. The symptom link
			// is produced for any non-null disease node.
			if (concepts != null) {
				if (concepts[4] != null) {
					dx_link = (new AttrSearchLinks(disease_node, 4)).getLink();
				}
				if (concepts[2] != null) {
					drug_link = (new AttrSearchLinks(disease_node, 6)).getLink();
				}
				if (concepts[3] != null) {
					treatment_link = (new AttrSearchLinks(disease_node, 5)).getLink();
				}

			}
		}
	}

	/**
	 * Lines come out in a fixed order: symptoms, treatments, medications, diagnosis, causes,
	 * risks. Null fields are skipped, so an empty string means no link was set.
	 */
	public String getRecommendations() {
		StringBuffer sb = new StringBuffer();
		if (symptom_link != null) {
			sb.append("Check symptoms: " + symptom_link + eol);
		}
		if (treatment_link != null) {
			sb.append("Search more treatments: " + treatment_link + eol);
		}
		if (drug_link != null) {
			sb.append("Search more medications: " + drug_link + eol);
		}
		if (dx_link != null) {
			sb.append("Search more diagnosis: " + dx_link + eol);
		}
		if (cause_link != null) {
			sb.append("Search more causes: " + cause_link + eol);
		}
		if (risk_link != null) {
			sb.append("Search more risks: " + risk_link + eol);
		}
		return sb.toString();
	}
}
