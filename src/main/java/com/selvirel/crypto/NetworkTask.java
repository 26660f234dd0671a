/*
 * Runs one HTTP request on a new client with 60-second connect and read timeouts, and returns what
 * an optional parser makes of the response. execute expects the request as its first argument and
 * a NetworkResultParseable as its second. Any Set-Cookie headers in the reply are stored in
 * SessionStore, which RequestBuilder reads to add the cookie header to later requests. The logs
 * record only the URL, the status and header names.
 */
package com.selvirel.crypto;

import android.util.Log;

import com.selvirel.io.parser.NetworkResultParseable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.selvirel.util.SessionStore;

import lombok.SneakyThrows;

/**
 * 网络请求任务
 */
public class NetworkTask<T> {

    private DefaultHttpClient createHttpClient() {
        HttpParams connectionParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(connectionParams, 60000);
        HttpConnectionParams.setSoTimeout(connectionParams, 60000);
        return new DefaultHttpClient(connectionParams);
    }

    /**
     * 只输出头部名称，避免把 cookie 写进日志
     */
    private static String headerNames(Header[] headers) {
        // Joins only the header names, so two headers give "[Host, Cookie]"; values such as
        // cookies never reach the log.
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < headers.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(headers[i].getName());
        }
        return builder.append("]").toString();
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    public T execute(Object... params) {
        // params[0] must be an HttpUriRequest; a null request returns null without opening a
        // connection.
        final HttpUriRequest request = (HttpUriRequest) params[0];
        T result = null;
        if (request == null) {
            Log.v("NetworkTask", "request == null pim end");
            return result;
        }
        NetworkResultParseable parseable = null;
        // Without a parser the request still runs, and null is returned.
        if (params.length > 1 && params[1] instanceof NetworkResultParseable) {
            parseable = (NetworkResultParseable) params[1];
        }
        HttpResponse response = null;
        HttpEntity entity = null;
        int statusCode = 0;
        DefaultHttpClient httpClient = null;
        try {
            // toURL throws IllegalArgumentException for a URI that is not absolute, and that is
            // rethrown as a ParseException.
            Log.d("NetworkTask", "url:" + request.getURI().toURL());
        } catch (IllegalArgumentException e) {
            Log.w("NetworkTask", "请求参数错误", e);
            throw new ParseException("url IllegalArgumentException");
        }
        httpClient = createHttpClient();
        Log.v("NetworkTask", "Server request=" + headerNames(request.getAllHeaders()));
        // A checked IOException from this call escapes undeclared through @SneakyThrows.
        response = httpClient.execute(request);

        Header[] header = response.getHeaders("Set-Cookie");
        if (header != null && header.length > 0)
            SessionStore.getInstance().storeCookies(header);
        statusCode = response.getStatusLine().getStatusCode();
        Log.v("NetworkTask", "Server response=" + headerNames(response.getAllHeaders()));
        Log.v("NetworkTask", "statusCode=" + statusCode);
        entity = response.getEntity();
        // A status other than 200 is only logged; the parser still runs on the response.
        if (statusCode != HttpStatus.SC_OK) {
            Log.e("NetworkTask", "server error statusCode=" + statusCode);
        }
        if (parseable != null) {
            result = (T) parseable.parse(response);
        }
        // Consuming the entity after parse lets the parser read the body first, then releases the
        // rest of the stream.
        if (entity != null) {
            entity.consumeContent();
        }
        httpClient.clearResponseInterceptors();
        httpClient.clearRequestInterceptors();
        return result;
    }
}
