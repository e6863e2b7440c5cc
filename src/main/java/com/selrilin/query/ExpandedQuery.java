/*
 * Groups the concepts mapped from a query by class id and derives HTML-headed search
 * recommendations from them. The constructor copies the query and files each mapped term's primary
 * concept under its class. It then calls createRecommendations, which picks a disease recommender,
 * and optionally a local one, from the slots that are filled. getRecommendations prints the
 * escaped query as a bold heading, followed by each recommender's text.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.CTRelation;
import com.selrilin.query.mapping.MappedTerm;

import java.util.ArrayList;
import java.util.List;

public class ExpandedQuery {

	protected String ori_query;

	protected List[] concepts;

	protected SearchRems dis_rems;

	protected SearchRems local_rems;

	protected String eol;

	public ExpandedQuery(QueryConceptMapper mapper, String eol) {
		ori_query = mapper.getQuery();
		this.eol = eol;
		// One slot per class id; each mapped term goes to the class of its primary concept.
		concepts = new List[CTRelation.CLASS_NAMES.length];
		for (QueryConcept qc : mapper.getQueryConcepts()) {
			for (MappedTerm mt : qc.getLongerConceptTerms()) {
				if (mt.hasConcept()) {
					CTNode node = mt.getPrimaryConcept();
					// The slot index is the class id, so it must be below
					// CTRelation.CLASS_NAMES.length. Terms without a concept are dropped.
					addMappedSubquery(node.getClassId(), new MappedQueryConcept(mt.getTerm(), mt.getTokenCount(), node));
				}
			}
		}
		createRecommendations();
	}

	public String getOriginalQuery() {
		return ori_query;
	}

	public List[] getCocnepts() {
		return concepts;
	}

	public String getConcepts() {
		StringBuffer sb = new StringBuffer("Found concepts: " + eol);
		for (int i = 0; i < concepts.length; i++) {
			if (concepts[i] != null) {
				int n = concepts[i].size();
				for (int j = 0; j < n; j++) {
					// Entries are stored by addMappedSubquery as MappedQuery values, hence the
					// cast.
					MappedQuery mq = (MappedQuery) concepts[i].get(j);
					sb.append("concept=" + mq.getName() + ", STY=" + mq.getSemanticTypeName() + ", class="
							+ mq.getSemanticClassName() + eol);
				}
			}
		}
		return sb.toString();
	}

	public String getRecommendations() {
		// The query is escaped because it is user text placed inside HTML markup; eol is appended
		// as is.
		StringBuffer sb = new StringBuffer("<b>Recommedations for: " + escapeHtml(ori_query) + "</b>" + eol);
		if (dis_rems != null) {
			sb.append(dis_rems.getRecommendations());
		}
		if (local_rems != null) {
			// The leading eol separates the local block from the disease block.
			sb.append(eol + local_rems.getRecommendations());
		}
		return sb.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities; for example, a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;. Null passes through as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	private void addMappedSubquery(int cid, MappedQuery q) {
		if (concepts[cid] == null) {
			concepts[cid] = new ArrayList();
		}
		concepts[cid].add(q);
	}

	public void createRecommendations() {
		// Slot 1 is read as the disease list. When it is null, the disease-attribute check decides
		// whether DiseaseAttrSearchRems is built; otherwise dis_rems stays null.
		List diseases = concepts[1];
		if (diseases == null) {
			if (hasDiseaseAttribute()) {
				dis_rems = new DiseaseAttrSearchRems(concepts, eol);
			}
		} else {
			dis_rems = new DiseaseSearchRems(concepts, eol);
		}

		if (hasLocal()) {
			local_rems = new LocalSearchRems(concepts, eol);
		}
	}

	public boolean hasDiseaseAttribute() {
		// Checks the first DISEASE_ATTR_CLASSES.length slots by index and returns true at the
		// first non-null one.
		for (int i = 0; i < CTRelation.DISEASE_ATTR_CLASSES.length; i++) {
			if (concepts[i] != null) {
				return true;
			}
		}
		return false;
	}

	public boolean hasLocal() {
		// True when any of slots 15, 16, 17 or 24 holds a list.
		if ((concepts[15] == null)
				&& (concepts[17] == null)
				&& (concepts[16] == null)
				&& (concepts[24] == null)) {
			return false;
		} else {
			return true;
		}
	}

}
