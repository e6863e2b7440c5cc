/*
 * Runs the UMLS tools Umls, UmlsTree, UmlsDomain and HLTxnConnect, mostly through their mains, on
 * a fresh temporary copy of data/umls. TxnTestConfig.use makes the copy before each test and
 * restore deletes it after. Because every test gets its own copy, tests that delete or overwrite
 * output files cannot affect one another or the shipped data. Each test reads the written files
 * back as UTF-8 lines relative to the copied data/umls and checks their counts and sample lines.
 */
package com.selrilin.txn.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrilin.txn.TxnTestConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The UMLS tools as their mains run them, on a copy of data/umls (the tiny release in META/ and
 * the two subtrees C0007222 and C0011849 of the domain).
 */
public class UmlsToolsTest {

	private File umls;

	@Before
	public void copyData() throws Exception {
		umls = new File(TxnTestConfig.use("umls"), "data/umls");
	}

	@After
	public void restore() throws Exception {
		TxnTestConfig.restore();
	}

	private List<String> lines(String path) throws Exception {
		return Files.readAllLines(new File(umls, path).toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void mapWritesEnglishUnsuppressedShortTerms() throws Exception {
		// Deleting the shipped concepts.txt first ensures that the lines read back were written by
		// -map and were not left over from the copy.
		new File(umls, "concepts.txt").delete();
		Umls.main(new String[] { "-map" });
		List<String> cons = lines("concepts.txt");
		assertEquals(20, cons.size());
		// the Spanish atom and the suppressed "DM" are left out
		assertTrue(cons.contains("C0011849\tDiabetes Mellitus\tDiabetes"));
		// the long first atom is dropped, so the next one is the preferred name
		assertTrue(cons.contains("C0011860\tType 2 diabetes\tNIDDM"));
	}

	@Test
	public void topWritesThreeLevelsBelowTheRoot() throws Exception {
		UmlsTree.main(new String[] { "-top" });
		List<String> tops = lines("treetops.txt");
		assertEquals(8, tops.size());
		assertTrue(tops.contains("C0012634\tDisease\t/Disease"));
		assertTrue(tops.contains("C0018799\tHeart Diseases\t/Disease/Cardiovascular Diseases/Heart Diseases"));
	}

	@Test
	public void treeWritesTheSubtreeOfTheTopNode() throws Exception {
		UmlsTree.main(new String[] { "-tree" });
		// Each line holds the concept id, its name, a 1 or 0 column, then the depth, depth minus
		// one dashes and the name, in tree order with parents before children. For example,
		// 3--Myocardial Infarction lies two levels below the top node C0007222.
		assertEquals(Arrays.asList("C0007222\tCardiovascular Diseases\t1\t1Cardiovascular Diseases",
				"C0018799\tHeart Diseases\t0\t2-Heart Diseases",
				"C0018802\tCongestive heart failure\t1\t3--Congestive heart failure",
				"C0010054\tCoronary Arteriosclerosis\t1\t3--Coronary Arteriosclerosis",
				"C0027051\tMyocardial Infarction\t0\t3--Myocardial Infarction",
				"C0042373\tVascular Diseases\t1\t2-Vascular Diseases",
				"C0020538\tHypertensive disease\t0\t3--Hypertensive disease"),
				lines("domain/C0007222/C0007222.subtree.txt"));
		assertEquals(7, lines("domain/C0007222/C0007222.subtree.path.txt").size());
	}

	@Test
	public void relWritesTheRelationsOfTheSelection() throws Exception {
		String all = "domain/C0007222/C0007222.subtree.sel.rel.all.txt";
		String con = "domain/C0007222/C0007222.subtree.sel.rel.con.txt";
		// The shipped relation files are read before they are deleted so the regenerated ones can
		// be compared with them. Comparing as sets ignores line order.
		List<String> shippedAll = lines(all);
		List<String> shippedCon = lines(con);
		new File(umls, all).delete();
		new File(umls, con).delete();
		UmlsTree.main(new String[] { "-rel" });
		assertEquals(new HashSet<String>(shippedAll), new HashSet<String>(lines(all)));
		assertEquals(new HashSet<String>(shippedCon), new HashSet<String>(lines(con)));
		assertTrue(lines(all).contains("C0027051\tMyocardial Infarction\t[T047]\tRO\tC0008031\tChest Pain\t[T184]"));
	}

	@Test
	public void createKeepsExclusionsAndBacksUp() throws Exception {
		List<String> before = lines("domain/domain-tree.txt");
		UmlsDomain.main(new String[] { "-create" });
		// -create must save the old domain-tree.txt as domain-tree.txt.bk. The rebuilt tree is
		// then expected to equal the old one line for line, including its Coronary
		// Arteriosclerosis row.
		assertEquals(before, lines("domain/domain-tree.txt.bk"));
		List<String> tree = lines("domain/domain-tree.txt");
		assertEquals(before, tree);
		assertTrue(tree.contains("C0010054\tCoronary Arteriosclerosis\t1\t1\t3--Coronary Arteriosclerosis"));
	}

	@Test
	public void subtreeLoadsTheDomain() throws Exception {
		UmlsDomain domain = new UmlsDomain();
		// A fresh instance loads both subtrees of the domain, so the counts below are totals over
		// the two top nodes.
		domain.loadSubtrees(true);
		assertEquals(new HashSet<String>(Arrays.asList("C0007222", "C0011849")), new HashSet<String>(domain.getTopNodeIds()));
		assertEquals(9, domain.getDomainTotalConceptCount());
		// not mapped to an imuid in concept_external
		assertEquals(5, domain.getDomainTotalNewConceptCount());
		assertEquals(18, domain.getDomainTotalRelatedConceptCount());
		assertEquals(17, domain.getDomainTotalHierarchyRelationCount());
		assertEquals(6, domain.getDomainTotalSemanticRelationCount());
	}

	@Test
	public void connectExportsTheDomain() throws Exception {
		HLTxnConnect.main(new String[0]);
		// Compared as sets, so the line order of top-nodes.txt is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("C0007222", "C0011849")), new HashSet<String>(lines("domain/export/top-nodes.txt")));
		List<String> rels = lines("domain/export/con-relations.txt");
		assertTrue(rels.contains("C0018799|23|C0027051"));
		assertTrue(rels.contains("C0010054|1001|C0018799"));
		assertTrue(rels.contains("C0027051|2|C0008031"));
		assertEquals(14, rels.size());
		List<String> newIds = lines("domain/export/new-con-ids.txt");
		assertTrue(newIds.contains("C0007222"));
		assertFalse(newIds.contains("C0027051"));
		assertTrue(lines("domain/export/con-synonyms.txt").contains("C0027051|Heart attack"));
		assertTrue(lines("domain/export/con-stys.txt").contains("C0008031|T184"));
		assertEquals(18, lines("domain/export/con-id-names.txt").size());
	}
}
