/*
 * Holds a lesson's name, score string and id. All three are set once in the constructor, and the
 * class has no setters.
 */
package com.selvirel.entity;

/**
 * 课程中的一课：名称、成绩（整数字符串）与编号。
 */
public class Lesson {
	private String name;
	private String score;
	private String id;

	public Lesson(String name, String score, String id) {
		this.name = name;
		this.score = score;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getScore() {
		return score;
	}

	public String getId() {
		return id;
	}
}
