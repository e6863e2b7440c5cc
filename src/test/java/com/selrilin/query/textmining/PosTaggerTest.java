/*
 * Tags words through PosTagger.main, through QueryServiceImpl.tagPos, and through the ambiguity
 * rules that AmbiRuleFactory returns for "cold". The rule tests show that tagging decides the
 * sense: cold counts as a health concept in sentences where it is used as a noun, and not where it
 * describes temperature.
 */
package com.selrilin.query.textmining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryServiceImpl;
import com.selrilin.query.rule.ambi.AR2;
import com.selrilin.query.rule.ambi.AmbiRule;
import com.selrilin.query.rule.ambi.AmbiRuleFactory;
import com.selrilin.query.rule.ambi.GrammarRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Part-of-speech tagging with the Stanford grammar the build unpacks into kb_dir/pos. The tagger
 * is a singleton, so the grammar is loaded once for all of these.
 */
public class PosTaggerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesTagFile() throws Exception {
		File f = tmp.newFile("sen.txt");
		// The blank line produces no output line. The .tag file is expected to hold two lines, one
		// per sentence, with each token written as word/TAG.
		Files.write(f.toPath(), "I have a cold.\n\nHe takes aspirin daily.\n".getBytes(StandardCharsets.UTF_8));
		PosTagger.main(new String[] { f.getPath() });
		assertEquals(Arrays.asList("I/PRP have/VBP a/DT cold/NN ./.", "He/PRP takes/VBZ aspirin/NN daily/RB ./."),
				Files.readAllLines(new File(f.getPath() + ".tag").toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void queryServiceTagsPos() throws Exception {
		// The cast requires QueryEngine to hand out the local QueryServiceImpl in this JVM. tagPos
		// maps each word of the sentence to its tag.
		Map<String, String> tags = ((QueryServiceImpl) QueryEngine.getQueryService()).tagPos("I have a cold.");
		assertEquals("NN", tags.get("cold"));
		assertEquals("VBP", tags.get("have"));
	}

	@Test
	public void linkerRuleForColdTakesOnlyNouns() {
		AmbiRule rule = AmbiRuleFactory.get().getLinkerRuleForTerm("cold");
		assertTrue(rule instanceof AR2);
		assertTrue(rule.isHealthConcept("cold", "I have a bad cold."));
		assertFalse(rule.isHealthConcept("cold", "The water is cold."));
	}

	@Test
	public void indexerRuleForColdIsTheGrammarRule() {
		// Indexer and linker rules for the same term are looked up separately: the linker rule for
		// cold is an AR2 and the indexer rule a GrammarRule.
		AmbiRule rule = AmbiRuleFactory.get().getIndexerRuleForTerm("cold");
		assertTrue(rule instanceof GrammarRule);
		assertTrue(rule.isHealthConcept("cold", "She caught a cold."));
		assertFalse(rule.isHealthConcept("cold", "The soup was cold."));
	}
}
