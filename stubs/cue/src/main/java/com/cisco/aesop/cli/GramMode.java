/* Stand-in for the CUE appliance (CLI API): not the product. See README "Stand-ins". */
package com.cisco.aesop.cli;

import java.util.ArrayList;
import java.util.List;

/** A mode of the grammar: its prompt and its commands */
public class GramMode {
	/** One command: its words, the words of its "no" form (or null) and the command */
	static class Entry {
		final String[] words;
		final String[] no;
		final Command command;

		Entry(String[] words, String[] no, Command command) {
			this.words = words;
			this.no = no;
			this.command = command;
		}
	}

	final String name;
	final String prompt;
	final List<Entry> entries = new ArrayList<>();

	GramMode(String name, String prompt) {
		this.name = name;
		this.prompt = prompt;
	}

	/**
	 * A word of the pattern matches: UPPER CASE takes any word, {a|b} one of its choices,
	 * any other the same word.
	 */
	private static boolean matches(String pattern, String word) {
		if (pattern.equals(pattern.toUpperCase()) && !pattern.equals(pattern.toLowerCase()))
			return true;
		if (pattern.startsWith("{"))
			return ("|" + pattern.substring(1, pattern.length() - 1) + "|").toLowerCase().contains("|" + word.toLowerCase() + "|");
		return pattern.equalsIgnoreCase(word);
	}

	private static boolean matches(String[] pattern, List<String> words) {
		if (pattern == null || pattern.length != words.size())
			return false;
		for (int i = 0; i < pattern.length; i++)
			if (!matches(pattern[i], words.get(i)))
				return false;
		return true;
	}

	/** @return the entry whose words (or "no" words, where no is set) match, or null */
	Entry find(List<String> words, boolean no) {
		for (Entry e : entries)
			if (matches(no ? e.no : e.words, words))
				return e;
		return null;
	}
}
