/*
 * Holds one lesson's ranking summary and its rows. The rows are Question objects kept in a live
 * list that callers add to through getQuestions. Question is an inner, non-static class, so each
 * row must be created from an existing Quiz, as quiz.new Question(), and carries a hidden
 * reference to that Quiz.
 */
package com.selvirel.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一节课的排名：我的最高名次、全网最高成绩、学习人次，以及每个学生一行（Question）。
 */
public class Quiz { 
	private String myMaxRank;
	private String topScore;
	private String students;
	private List<Question> questions = new ArrayList<Question>();

	public String getMyMaxRank() {
		return myMaxRank;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	public String getStudents() {
		return students;
	}

	public String getTopScore() {
		return topScore;
	}

	public void setMyMaxRank(String myMaxRank) {
		this.myMaxRank = myMaxRank;
	}

	public void setStudents(String students) {
		this.students = students;
	}

	public void setTopScore(String topScore) {
		this.topScore = topScore;
	}
	
	/**
	 * Accepts a lesson id and discards it, because Quiz keeps no lesson id.
	 */
	public void setLessonId(String lessonId){
		
	}
	
	public class Question{
		private String name;
		private String school;
		private String avatar;
		private String rank;
		private String score;
		/**
		 * Starts false until setMine is called.
		 */
		private boolean mine = false;

		public String getAvatar() {
			return avatar;
		}

		public String getName() {
			return name;
		}

		public String getRank() {
			return rank;
		}

		public String getSchool() {
			return school;
		}
		
		public String getScore() {
			return score;
		}

		public boolean isMine() {
			return mine;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setRank(String rank) {
			this.rank = rank;
		}

		public void setSchool(String school) {
			this.school = school;
		}

		public void setScore(String score) {
			this.score = score;
		}
		
		public void setMine(boolean mine) {
			this.mine = mine;
		}
		
		/**
		 * Accepts a user id and discards it; mine changes only through setMine.
		 */
		public void setUserId(String userId){}
		
	}
	
	/**
	 * Accepts a score and discards it; only myMaxRank, topScore and students are stored.
	 */
	public void setMyMaxScore(String myMaxScore){
	}

}
