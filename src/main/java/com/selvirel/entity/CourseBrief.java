/*
 * Holds a course's id and name. getId and getName return the same fields as getCourseId and
 * getCourseName, so code that uses either pair of names reads the same values.
 */
package com.selvirel.entity;

/**
 * 课程包里的一门课程：编号与名称。
 */
public class CourseBrief {
	private String courseId;
	private String courseName;

	public String getCourseId() {
		return courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public String getId() {
		return courseId;
	}

	public String getName() {
		return courseName;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}
}
