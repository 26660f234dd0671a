/*
 * Serializable word entry with public text, pinyin and meaning fields; Content keeps a list of
 * these.
 */
package com.selvirel.entity;

import java.io.Serializable;

public class Word implements Serializable{
	public String text;
	public String pinyin;
	public String meaning;
}
