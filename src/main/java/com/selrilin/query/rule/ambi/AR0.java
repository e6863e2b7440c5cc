/*
 * Ambiguity rule that rejects every term: isHealthConcept always returns false.
 */
package com.selrilin.query.rule.ambi;

public class AR0 implements AmbiRule {
	
	@Override
	public boolean isHealthConcept(String term, String term_context) {
		return false;
	}

}
