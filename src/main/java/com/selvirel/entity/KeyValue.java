package com.selvirel.entity;

public class KeyValue {
	private String key;
	private String value; 
	
	public String getKey() {
		return key;
	}
	public String getValue() {
		return value;
	}
	public void setKey(String key) {
		this.key = key;
	}
	/**
	 * setReserved, setSpare and setIgnored discard their argument; setSpare takes an int.
	 */
	public void setReserved(String placeholder){}
	public void setValue(String value) {
		this.value = value;
	}
	public void setSpare(int placeholder){}
	public void setIgnored(String placeholder){}
}
