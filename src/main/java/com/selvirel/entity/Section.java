/*
 * Holds one course package: title, summary, id, cover image address and its course briefs. items
 * starts empty and has no setter, so callers add to the list returned by getItems.
 */
package com.selvirel.entity;

import java.util.ArrayList;
import java.util.List;

public class Section {
	private String title;
	private String summary;
	private String id;
	private String imageUrl;
	private List<CourseBrief> items = new ArrayList<CourseBrief>();

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public List<CourseBrief> getItems() {
		return items;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * 封面图片地址（课程包的 cover）。
	 */
	public void setImageUrl(String imageUrl){
		this.imageUrl = imageUrl;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public void setId(String id) {
		this.id = id;
	}
}
