/*
 * Holds one course's id, name, image and link as set by its setters. There are no getters, so
 * toString is the only way the values are read back, as one comma-separated line.
 */
package com.selvirel.entity;

public class Course {
	private String courseId;
	private String courseName;
	private String courseImg;
	private String courseUrl;

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public void setCourseImg(String courseImg) {
		this.courseImg = courseImg;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public void setCourseUrl(String courseUrl) {
		this.courseUrl = courseUrl;
	}

	@Override
	public String toString() {
		return "courseId:" + courseId + " ,courseName:" + courseName
				+ " ,courseImg:" + courseImg + " ,courseUrl:" + courseUrl;
	}
}
