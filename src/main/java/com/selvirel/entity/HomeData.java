/*
 * Holds the data for a home screen as one process-wide object: a daily text pair and image, one
 * extensive entry's id, title, text, image and link, plus lists of courses and extensive items.
 * getInstance creates the object on its first call and returns that same object afterwards. The
 * two lists are returned live, so callers fill them by adding to what the getters return.
 */
package com.selvirel.entity;

import java.util.ArrayList;
import java.util.List;

public class HomeData {
	private String dailyEnu;
	private String dailyChn;
	private String dailyImg; 
	private String extensiveId;
	private String extensiveTitle;
	private String extensiveText;
	private String extensiveImg;
	private String extensiveUrl;
	private List<Course> courses = new ArrayList<Course>();
	private List<ExtensiveItem> extensiveItems = new ArrayList<ExtensiveItem>();
	/**
	 * Public, so code can read or replace the shared object directly without going through
	 * getInstance.
	 */
	public static HomeData instance;
	/**
	 * The private constructor leaves getInstance as the only way to create an instance.
	 */
	private HomeData(){};
	public static HomeData getInstance(){
		if(null == instance)
			instance = new HomeData();
		return instance;
	}
	
	public List<Course> getCourses() {
		return courses;
	}

	public String getDailyChn() {
		return dailyChn;
	}

	public List<ExtensiveItem> getExtensiveItems() {
		return extensiveItems;
	}

	public void setDailyChn(String dailyChn) {
		this.dailyChn = dailyChn;
	}

	public void setDailyEnu(String dailyEnu) {
		this.dailyEnu = dailyEnu;
	}

	public void setDailyImg(String dailyImg) {
		this.dailyImg = dailyImg;
	}

	public void setExtensiveId(String extensiveId) {
		this.extensiveId = extensiveId;
	}

	public void setExtensiveImg(String extensiveImg) {
		this.extensiveImg = extensiveImg;
	}

	public void setExtensiveText(String extensiveText) {
		this.extensiveText = extensiveText;
	}

	public void setExtensiveTitle(String extensiveTitle) {
		this.extensiveTitle = extensiveTitle;
	}


	public void setExtensiveUrl(String extensiveUrl) {
		this.extensiveUrl = extensiveUrl;
	}

	@Override
	public String toString() {
		// Includes only the scalar fields; courses and extensiveItems are left out.
		return "dailyEnu:"+this.dailyEnu+" ,dailyChn:"+this.dailyChn+
				" ,dailyImg:"+this.dailyImg+" ,extensiveId:"+this.extensiveId+
				" ,extensiveTitle:"+this.extensiveTitle+" ,extensiveText:"+
				this.extensiveText+" ,extensiveImg:"+this.extensiveImg+" ,extensiveUrl:"+
				this.extensiveUrl;
	}

	
}
