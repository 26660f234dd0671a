package com.selvirel.entity;

import java.util.ArrayList;
import java.util.List;

public class Section {
	private String title;
	private String summary;
	private String id;
	/**
	 * Created once; getItems returns this live list, so changes made through it belong to the
	 * section.
	 */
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

	public List<CourseBrief> getItems() {
		return items;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Accepts a value and discards it.
	 */
	public void setLegacy(String legacy){}

	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public void setId(String id) {
		this.id = id;
	}
}
