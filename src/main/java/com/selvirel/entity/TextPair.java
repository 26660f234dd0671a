/*
 * Holds two strings, first and second, with plain getters and setters; Label keeps its list of
 * courses as these pairs.
 */
package com.selvirel.entity;

/**
 * 文本对
 */
public class TextPair {

	private String first;
	private String second;

	public String getSecond() {
		return this.second;
	}

	public String getFirst() {
		return this.first;
	}

	public void setSecond(String second) {
		this.second = second;
	}

	public void setFirst(String first) {
		this.first = first;
	}

}
