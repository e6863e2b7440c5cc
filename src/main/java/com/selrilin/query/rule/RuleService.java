package com.selrilin.query.rule;

import com.selrilin.query.rule.ambi.AmbiRule;

/**
 * Contract for deciding whether an ambiguous common term is meant as a health concept in its
 * context.
 */
public interface RuleService {

	/**
	 * normalize common term and check for ambiguity.  
	 * 
	 * @param term
	 * @return true if there is a rule to deal with its ambiguity 
	 */
	public boolean isAmbiguousCommonTerm(String term);
	
	/**
	 * 
	 * @param term
	 * @return the rule that decides whether the term in a context is treated as a health concept 
	 */
	public AmbiRule getAmbiguityRule(String term);
}
