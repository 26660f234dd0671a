package com.selvirel.entity;

import java.util.ArrayList;
import java.util.List;

public class Quiz { 
	private String title;
	private String description;
	private String hint;
	/**
	 * Created once; getQuestions returns this live list, so callers add questions through it.
	 */
	private List<Question> questions = new ArrayList<Question>();

	public String getTitle() {
		return title;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	public String getHint() {
		return hint;
	}

	public String getDescription() {
		return description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Accepts a value and discards it.
	 */
	public void setLessonId(String lessonId){
		
	}
	
	/**
	 * An inner, non-static class: each Question needs an enclosing Quiz, built as quiz.new
	 * Question().
	 */
	public class Question{
		private String id;
		private String text;
		private String answer;
		private String analysis;
		private String audio;
		/**
		 * Starts false until setAnswered is called.
		 */
		private boolean answered = false;

		public String getAnswer() {
			return answer;
		}

		public String getId() {
			return id;
		}

		public String getAnalysis() {
			return analysis;
		}

		public String getText() {
			return text;
		}
		
		public String getAudio() {
			return audio;
		}

		public boolean isAnswered() {
			return answered;
		}

		public void setAnswer(String answer) {
			this.answer = answer;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setAnalysis(String analysis) {
			this.analysis = analysis;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setAudio(String audio) {
			this.audio = audio;
		}
		
		public void setAnswered(boolean answered) {
			this.answered = answered;
		}
		
		public void setUserId(String userId){}
		
	}
	
	/**
	 * Accepts a value and discards it.
	 */
	public void setMyMaxScore(String myMaxScore){
	}

}
