package com.selrilin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TrieTest {

	@Test
	public void findsWordsByPrefix() {
		Trie trie = new Trie();
		trie.insert("cold", 0);
		trie.insert("cold cough", 1);
		trie.insert("bad cough", 2);
		assertEquals(Arrays.asList("cold", "cold cough"), trie.getWordsStartingWith("cold"));
		assertEquals(Arrays.asList("bad cough"), trie.getWordsStartingWith("b"));
		assertTrue(trie.getWordsStartingWith("cough").isEmpty());
	}
}
