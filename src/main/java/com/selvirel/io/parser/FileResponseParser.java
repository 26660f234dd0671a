/*
 * Saves an HTTP response body to the file path given at construction. It logs and returns the
 * string that FileUtils.saveStreamToFile gives back.
 */
package com.selvirel.io.parser;

import java.io.IOException;

import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;

import org.apache.http.HttpResponse;

public class FileResponseParser implements NetworkResultParseable{
	/**
	 * The path is set once, so every parse call on one instance writes to this same path.
	 */
	private final String filePath;
	
	public FileResponseParser(String filePath){
		this.filePath = filePath;
	}

	@Override
	public String parse(HttpResponse httpResponse) throws IOException {
		String resultStr = FileUtils.saveStreamToFile(filePath, httpResponse.getEntity().getContent());
		SelvirelLog.info("ObainResoureParse", "filePath:"+resultStr);
		return resultStr;
	}
	
}
