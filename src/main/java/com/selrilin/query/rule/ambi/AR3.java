/*
 * Ambiguity rule that accepts a term when any case-insensitive regex the factory holds for it
 * finds a match in the context; a null term or no patterns gives false.
 */
package com.selrilin.query.rule.ambi;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AR3 implements AmbiRule {

	private static final Logger LOGGER = Logger.getLogger(AR2.class);
	
	@Override
	/**
	 * apply regex pattern on the context
	 */
	public boolean isHealthConcept(String term,String term_context) {
		
		if (term!=null) {
			List<Pattern> ps = AmbiRuleFactory.get().getRegexsForTerm(term);
			for(Pattern p: ps) {
				Matcher m = p.matcher(term_context);
				if (m.find()) {
					return true;
				}
			}
		}
		
		return false;
	}
}
