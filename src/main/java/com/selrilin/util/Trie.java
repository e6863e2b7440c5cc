package com.selrilin.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A prefix tree of words, for prefix (type-ahead) lookups.
 */
public class Trie {

	private static class Node {
		/**
		 * A TreeMap, so words come out in character order.
		 */
		private final Map<Character, Node> children = new TreeMap<Character, Node>();
		private boolean word = false;
	}

	private final Node root = new Node();

	/**
	 * Adds the word; its callers give a value, which no lookup returns.
	 */
	public void insert(String word, int value) {
		Node node = root;
		for (int i = 0; i < word.length(); i++) {
			Character c = word.charAt(i);
			Node child = node.children.get(c);
			if (child == null) {
				child = new Node();
				node.children.put(c, child);
			}
			node = child;
		}
		node.word = true;
	}

	/**
	 * The words inserted that start with the prefix (the prefix itself included), in character
	 * order; empty if there are none.
	 */
	public Vector<String> getWordsStartingWith(String prefix) {
		Vector<String> words = new Vector<String>();
		Node node = root;
		// A character with no child ends the walk on a null node, which gives no words; an empty
		// prefix gives every word.
		for (int i = 0; i < prefix.length() && node != null; i++) {
			node = node.children.get(prefix.charAt(i));
		}
		if (node != null) {
			collect(node, new StringBuilder(prefix), words);
		}
		return words;
	}

	private void collect(Node node, StringBuilder sb, Vector<String> words) {
		if (node.word) {
			words.add(sb.toString());
		}
		for (Map.Entry<Character, Node> e : node.children.entrySet()) {
			sb.append(e.getKey());
			// The builder is shared: the character is removed after the call, so each branch
			// starts from the same prefix.
			collect(e.getValue(), sb, words);
			sb.setLength(sb.length() - 1);
		}
	}
}
