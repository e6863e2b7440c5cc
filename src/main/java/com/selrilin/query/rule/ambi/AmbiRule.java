/*
 * Decides whether a term within its context is a health concept.
 */
package com.selrilin.query.rule.ambi;

public interface AmbiRule {
	public boolean isHealthConcept(String term, String term_context);
}
