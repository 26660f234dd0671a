package com.selvirel.entity;

/**
 * 课程列表中的一门课程（CoursesListActivity 用 Gson 从 JSON 的 data 数组映射）。
 * JSON 键与字段名相同：id, name, title, imageUrl。
 */
public class Course2 {
	private String id;
	private String name;
	private String title;
	private String imageUrl;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
