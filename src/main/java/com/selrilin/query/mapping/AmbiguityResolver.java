/*
 * Answers ambiguity questions about a term by delegating to the shared AmbiRuleFactory instance. A
 * term with no linker rule is accepted as a health concept; otherwise its rule judges the term
 * within its context.
 */
package com.selrilin.query.mapping;

import com.selrilin.query.rule.ambi.AmbiRule;
import com.selrilin.query.rule.ambi.AmbiRuleFactory;

import org.apache.log4j.Logger;

public class AmbiguityResolver {

	/** log4j logger */
	private static final Logger LOGGER = Logger.getLogger(AmbiguityResolver.class);
	
	public AmbiguityResolver() {
	}

	public boolean isAmbiguous(String term) {
		return AmbiRuleFactory.get().isAmbiguousTerm(term);
	}
	
	public boolean checkHealthConceptTermInText(String term, String context) {
		AmbiRule rule = AmbiRuleFactory.get().getLinkerRuleForTerm(term);
		if (rule==null) {
			return true;
		}
		return rule.isHealthConcept(term, context);
	}
	
}
