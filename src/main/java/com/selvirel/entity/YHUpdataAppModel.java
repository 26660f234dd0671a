/*
 * Serializable record of an app version, holding its code, name, download address and file size in
 * public fields.
 */
package com.selvirel.entity;

import java.io.Serializable;

public class YHUpdataAppModel implements Serializable {
	
	public int versionCode;
	public String versionName;
	public String downloadUrl;
	public int fileSize;

}
