package com.selvirel.entity;

/**
 * 用户资料实体
 */

public class UserProfile {
	
	private String userId;
 
	private String mobile;
	private String address;
	private String city;
	private String province;
	private String avatar;
	private String nickname;

	public String getNickname() {
		return nickname;
	}

	public String getCity() {
		return city;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getProvince() {
		return province;
	}
	
	public String getUserId(){
		return this.userId;
	}

	public String getAddress() {
		return address;
	}

	public String getMobile() {
		return mobile;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * The imageUrl argument is stored as avatar.
	 */
	public void setAvatar(String imageUrl) {
		this.avatar = imageUrl;
	}

	public void setProvince(String province) {
		this.province = province;
	}
	
	/**
	 * Accepts a value and discards it.
	 */
	public void setLessonId(String placeholder){
		
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Accepts a value and discards it.
	 */
	public void setUploaderId(String placeholder){
		
	}
	
	/**
	 * Accepts a value and discards it.
	 */
	public void setUpload(String placeholder){
		
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
