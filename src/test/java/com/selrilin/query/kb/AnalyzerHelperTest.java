package com.selrilin.query.kb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The analyzers AnalyzerHelper builds, with the rule files named in config/qe.properties.
 */
public class AnalyzerHelperTest {

	/**
	 * prefilter (British-spelling rules, as the test below shows) runs before normalizeString.
	 */
	private static String normalize(ConceptAnalyzer ca, String str) throws Exception {
		return ca.normalizeString(ca.prefilter(str));
	}

	@Test
	public void englishAnalyzersNormalize() throws Exception {
		// hyphen split, British spelling, plural, stop word "in", stem correction "women"; the
		// analyzers sort the tokens (do_alpha_sort, lcm_alpha_sort)
		String str = "Heart-attacks in anaemic women";
		// All three analyzers must agree on this input.
		assertEquals("anem attack heart woman", normalize(AnalyzerHelper.createQueryConceptAnalyzer(), str));
		assertEquals("anem attack heart woman", normalize(AnalyzerHelper.createIndexerConceptAnalyzer(), str));
		assertEquals("anem attack heart woman", normalize(AnalyzerHelper.createLinkerConceptAnalyzer(), str));
	}

	@Test
	public void britishRulesKeepProtectedWordsAndApplyWordRules() throws Exception {
		// "hours" is protected from the suffix rule "ours"; "grey" has a word rule; "oe" is a
		// prefix rule, "isation" an infix rule
		assertEquals("gray hours behaviors esophagus organizations",
				AnalyzerHelper.createQueryConceptAnalyzer().prefilter("grey hours behaviours oesophagus organisations"));
	}

	@Test
	public void frenchAnalyzerTokenises() throws Exception {
		// This analyzer splits on the hyphen and drops "du" and "les", but leaves "femmes" and
		// "inflammatoires" unstemmed.
		ConceptAnalyzer ca = AnalyzerHelper.createQueryConceptAnalyzer(5);
		assertEquals("anti chez femmes infarctus inflammatoires myocarde",
				normalize(ca, "Infarctus du myocarde chez les femmes, anti-inflammatoires"));
	}
}
