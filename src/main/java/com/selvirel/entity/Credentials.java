package com.selvirel.entity;

public class Credentials {
	/**
	 * Package-private, so classes in com.selvirel.entity can read and write these directly.
	 */
	String username;
	String password;
 
	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * These five setters accept a score value and discard it.
	 */
	public void setSpendTime(String holder){}
	public void setPron(String holder){}
	public void setTone(String holder){};
	public void setRhythm(String holder){}
	public void setScope(String holder){}
}
