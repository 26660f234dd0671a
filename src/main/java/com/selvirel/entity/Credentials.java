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
	 * These five setters accept a value and discard it.
	 */
	public void setReserved(String holder){}
	public void setSpare(String holder){}
	public void setIgnored(String holder){};
	public void setDiscarded(String holder){}
	public void setDropped(String holder){}
}
