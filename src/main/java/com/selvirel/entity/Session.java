/*
 * Process-wide holder of an account and a token, created on first use by getInstance. No member
 * here assigns either field, so both read as null.
 */
package com.selvirel.entity;

public class Session {
	private String account;
	private String token;
	
	private static Session instance;
	private Session(){};
	public static Session getInstance(){
		if(null == instance){
			instance = new Session();
		}
		return instance;
	}
	
	public String getAccount() {
		return account;
	}
	public String getToken() {
		return token;
	}
	
}
