/*
 * Holds a single text value that callers read through getText; no member here assigns it, so it
 * stays null.
 */
package com.selvirel.entity;

public class Caption {
	private String text;

	public String getText() {
		return text;
	}

}
