/*
 * Reads the whole response entity as a string, logs it and returns it unchanged.
 */
package com.selvirel.io.parser;

import java.io.IOException;

import com.selvirel.util.SelvirelLog;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class StringResponseParser implements NetworkResultParseable{

	@Override
	public String parse(HttpResponse httpResponse) throws IOException {
		// UTF-8 is used only when the entity declares no charset of its own.
		String content = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		SelvirelLog.info("GeneralRequestParse", "GeneralRequestParse content:"+content);
		return content;
	}

}
