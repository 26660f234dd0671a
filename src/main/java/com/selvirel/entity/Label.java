package com.selvirel.entity;

import java.util.List;

/**
 * A package of the recommendation file: its id (the text matched against the stored package
 * titles), its title and its courses (title, course id).
 */
public class Label extends ExtensiveItem {
	private List<TextPair> pairs;

	public String getText() {
		return getId();
	}

	public List<TextPair> getPairs() {
		return pairs;
	}

	public void setPairs(List<TextPair> pairs) {
		this.pairs = pairs;
	}
}
