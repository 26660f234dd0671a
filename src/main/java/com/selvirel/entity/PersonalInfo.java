/*
 * Holds a user's profile strings (user name, real name, email, nickname, qq, region, school and
 * sex) as a Serializable value with plain getters and setters.
 */
package com.selvirel.entity;

import java.io.Serializable;

public class PersonalInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized objects readable as long as the field
	 * layout stays compatible. Changing it makes old streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -7060210544600464481L;
	private String userName;
	private String name;
	private String email;
	private String nickname;
	private String qq;
	private String region;
	private String school;
	private String sex;

	public String getEmail() {
		return email;
	}

	public String getNickname() {
		return nickname;
	}

	public String getQq() {
		return qq;
	}

	public String getName() {
		return name;
	}

	public String getRegion() {
		return region;
	}

	public String getSchool() {
		return school;
	}

	public String getSex() {
		return sex;
	}

	public String getUserName() {
		return userName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		// nickname is not part of this string.
		return "email" + email + " ,sex:" + sex + " ,region:" + region
				+ " ,school:" + school + " ,name:" + name + " ,qq:" + qq
				+ " ,userName:" + userName;
	}
}
