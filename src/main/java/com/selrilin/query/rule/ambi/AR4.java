/*
 * Ambiguity rule that accepts a term unless its immediate neighbors in the context form a phrase
 * on the factory's exclusion list; null input or any failure during normalization or lookup also
 * yields true.
 */
package com.selrilin.query.rule.ambi;

import org.apache.log4j.Logger;

public class AR4 implements AmbiRule {

	private static final Logger LOGGER = Logger.getLogger(AR4.class);
	
	@Override
	/**
	 * The term should be ambiguous with neighboring words
	 * 
	 * for example: "term" is ambiguous with its left neighbor in the rule: left_neighbor term
	 */
	public boolean isHealthConcept(String term,String term_context) {
		
		String norm_term=null;
		String norm_context=null;
		
		if (term!=null && term_context!=null) {
			
			try {
				
				norm_term = AmbiRuleFactory.get().getAnalyzer().normalizeString(term, false);
				norm_context = AmbiRuleFactory.get().getAnalyzer().normalizeString(term_context, false);
				
				String[] tokens = norm_context.split("\\s+");
				String head=null;
				String tail=null;
				// Only the first token equal to the normalized term sets the neighbors; e.g.
				// tokens "a b c" with term "b" give head "a" and tail "c", and a term at either
				// end leaves that side null.
				for(int i=0;i<tokens.length;i++) {
					if (tokens[i].equals(norm_term)) {
						if (i>0) {
							head=tokens[i-1];
						}
						if (i+1<tokens.length) {
							tail=tokens[i+1];
						}
						break;
					}
				}
				
				if (AmbiRuleFactory.get().excludedTermByNeighbors(head, norm_term, tail)) {
					return false;
				}
			
			} catch (Exception e) {
				LOGGER.error(e,e);
			}
		}
		
		return true;
	}
}
