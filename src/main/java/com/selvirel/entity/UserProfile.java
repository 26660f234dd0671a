/*
 * Stores a title and three address and checksum pairs as plain strings, each with a getter and a
 * setter.
 */
package com.selvirel.entity;

/**
 * 提交课程后返回的课程信息：标题，以及 les、isb、xat 文件的地址和 md5
 */

public class UserProfile {
	
	private String title;
 
	private String xatUrl;
	private String xatMd5;
	private String isbUrl;
	private String lesUrl;
	private String lesMd5;
	private String isbMd5;

	public String getIsbMd5() {
		return isbMd5;
	}

	public String getIsbUrl() {
		return isbUrl;
	}

	public String getLesMd5() {
		return lesMd5;
	}

	public String getLesUrl() {
		return lesUrl;
	}
	
	public String getTitle(){
		return this.title;
	}

	public String getXatMd5() {
		return xatMd5;
	}

	public String getXatUrl() {
		return xatUrl;
	}

	public void setIsbMd5(String isbMd5) {
		this.isbMd5 = isbMd5;
	}

	public void setIsbUrl(String isbUrl) {
		this.isbUrl = isbUrl;
	}

	/**
	 * The imageUrl argument is stored as lesMd5.
	 */
	public void setLesMd5(String imageUrl) {
		this.lesMd5 = imageUrl;
	}

	public void setLesUrl(String lesUrl) {
		this.lesUrl = lesUrl;
	}
	
	/**
	 * Accepts and discards its value, as setUploaderId and setUpload below also do, so none of
	 * these three inputs is kept.
	 */
	public void setLessonId(String placeholder){
		
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setUploaderId(String placeholder){
		
	}
	
	public void setUpload(String placeholder){
		
	}

	public void setXatMd5(String xatMd5) {
		this.xatMd5 = xatMd5;
	}

	public void setXatUrl(String xatUrl) {
		this.xatUrl = xatUrl;
	}
}
