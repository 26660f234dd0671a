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
	 * setId, setType and setUrl discard their argument; setType takes an int.
	 */
	public void setId(String placeholder){}
	public void setValue(String value) {
		this.value = value;
	}
	public void setType(int placeholder){}
	public void setUrl(String placeholder){}
}
