package com.selvirel.entity;

/**
 * 口语课程包（SpokenCoursesFragment 用 Gson 从 JSON 的 data 数组映射）。
 * JSON 键与字段名相同：courseId, courseName, nickname, motto。
 */
public class SpokenCourse {
	private String courseId;
	private String courseName;
	private String nickname;
	private String motto;

	public String getCourseId() {
		return courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public String getNickname() {
		return nickname;
	}

	public String getMotto() {
		return motto;
	}
}
