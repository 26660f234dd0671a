/*
 * Contract for turning an HTTP response into a result of type T.
 */
package com.selvirel.io.parser;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface NetworkResultParseable<T> {
	public T parse(HttpResponse httpResponse) throws IOException;
	
}
