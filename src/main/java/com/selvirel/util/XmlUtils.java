/*
 * Pulls values out of an XML string by plain substring search, not parsing; null or empty input or
 * a missing marker gives null.
 */
package com.selvirel.util;

import android.text.TextUtils;

public class XmlUtils {
	
	public static String extractSuccess(String xml){
		int startIndex, endIndex;
		if(TextUtils.isEmpty(xml))
			return null;
		startIndex=xml.indexOf("<success>");
		if(startIndex < 0 || startIndex > xml.length())
			return null;
		startIndex+="<success>".length();
		endIndex=xml.indexOf("</success>");
		if(endIndex < 0 || endIndex <= startIndex || endIndex > xml.length())
			return null;
		return xml.substring(startIndex,endIndex);
	}
	
	public static String extractCdata(String xml){
		if(TextUtils.isEmpty(xml))
			return null;
		int startIndex = xml.indexOf("<![CDATA["); 
		if(startIndex < 0 || startIndex > xml.length())
			return null;
		// Everything after the first CDATA opener is returned, the closing ]]> and any trailing
		// tags included.
		return xml.substring(startIndex+"<![CDATA[".length());
	}
}
