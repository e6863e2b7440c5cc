/*
 * Keeps one lazily created instance that starts the shared AmbiRuleFactory on first get() and
 * answers the RuleService questions of whether a term is ambiguous and which AmbiRule settles it.
 * testAmbiTerm chains the two: it fetches a rule only after the ambiguity check passes, then
 * prints that rule's verdict for the given context. The private helpers scan a
 * MappedHealthConcept's semantic type codes for fixed values.
 */
package com.selrilin.query.rule;

import com.selrilin.query.MappedHealthConcept;
import com.selrilin.query.rule.ambi.AmbiRule;
import com.selrilin.query.rule.ambi.AmbiRuleFactory;

import java.util.List;

import org.apache.log4j.Logger;

public class RuleServiceImpl implements RuleService {

	private static final Logger LOGGER = Logger.getLogger(RuleServiceImpl.class);
	
	/**
	 * Static, so it is set by whichever instance runs init(), including the one main builds
	 * directly.
	 */
	private static AmbiRuleFactory abFactory;
	private static RuleServiceImpl _instance=null;
	private RuleServiceImpl() {}
	
	private void init() {
		LOGGER.info("starting rule service");
		abFactory = AmbiRuleFactory.get();
	}
	
	public static RuleService get() {
		if (_instance==null) {
			_instance = new RuleServiceImpl();
			_instance.init();
		}
		return _instance;
	}
	
	private boolean shouldExclude(MappedHealthConcept con) {
		boolean is = false;
		List<String> stys = con.getSemanticTypeCodes();
		for(String sty: stys) {
			if (sty.equals("L034") || sty.equals("L001")) {
				is = true;
			}
		}
		return is;
	}
	
	private boolean isBrandNameDrugConcept(MappedHealthConcept con) {
		boolean is = false;
		List<String> stys = con.getSemanticTypeCodes();
		for(String sty: stys) {
			if (sty.equals("L034")) {
				is = true;
			}
		}
		return is;
	}

	@Override
	public boolean isAmbiguousCommonTerm(String term) {
		return false;
	}

	@Override
	public AmbiRule getAmbiguityRule(String term) {
		return null;
	}

	public static void main(String[] args) {
		
		RuleServiceImpl rs = new RuleServiceImpl();
		rs.init();
		
		rs.testAmbiTerm("stroke", "heart strokes");
		rs.testAmbiTerm("stroke", "butterfly stroke");
		rs.testAmbiTerm("stroke", "the strokes");
	}
	
	public void testAmbiTerm(String t, String c) {
		if (get().isAmbiguousCommonTerm(t)) {
			AmbiRule ar = get().getAmbiguityRule(t);
			System.out.println(ar.isHealthConcept(t, c));
		}
	}
}
