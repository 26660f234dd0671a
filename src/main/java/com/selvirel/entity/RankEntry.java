/*
 * Plain holder for one ranking row's id, name and score, all kept as strings.
 */
package com.selvirel.entity;

/**
 * 排名项实体
 */
public class RankEntry {
	private String id;
	private String name;
	private String score; 

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getScore() {
		return score;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScore(String score) {
		this.score = score;
	}

	@Override
	public String toString() {
		// Formats the row with no spaces, for example [id:7,name:A,score:90].
		return "[id:" + id + ",name:" + name + ",score:" + score + "]";
	}
}
