package com.selvirel.entity;

/**
 * One study record of a lesson score list: the lesson id and its score.
 */
public class Credentials {
	/**
	 * Package-private, so classes in com.selvirel.entity can read and write these directly.
	 */
	String lessonId;
	String score;
 
	public String getLessonId() {
		return lessonId;
	}

	public String getScore() {
		return score;
	}

	public void setLessonId(String lessonId) {
		this.lessonId = lessonId;
	}

	public void setScore(String score) {
		this.score = score;
	}
	
	/**
	 * These five setters accept a score value and discard it.
	 */
	public void setSpendTime(String holder){}
	public void setPron(String holder){}
	public void setTone(String holder){};
	public void setRhythm(String holder){}
	public void setScope(String holder){}
}
