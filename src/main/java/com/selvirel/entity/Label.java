package com.selvirel.entity;

/**
 * Read-only holder; text starts as null.
 */
public class Label {
	private String text;

	public String getText() {
		return text;
	}

}
