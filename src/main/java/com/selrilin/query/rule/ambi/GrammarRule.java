package com.selrilin.query.rule.ambi;

import com.selrilin.query.textmining.PosTagger;

import java.util.Map;

/**
 * Accepts the term only when the tagger gives it a tag starting with NN in the context.
 */
public class GrammarRule implements AmbiRule {

	@Override
	/**
	 * check pos tag of the term, return true if it is noun
	 */
	public boolean isHealthConcept(String term,String term_context) {
		Map<String,String> tags = PosTagger.get().tag(term_context);
		
		// The lookup is by exact term string, so a term the tagger splits or cases differently
		// gives false.
		if (tags.containsKey(term)) {
			String tag = tags.get(term);
			if (tag.startsWith("NN")) {
				return true;
			}
		}
		return false;
	}
}
