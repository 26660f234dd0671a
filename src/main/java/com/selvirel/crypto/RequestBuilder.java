/*
 * Builds POST requests to the address that ServerSetting.route derives from url, attaching the
 * session cookie that SessionStore holds from earlier responses. One builder sends a file as
 * multipart, the other a form.
 */
package com.selvirel.crypto;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

import com.selvirel.util.SessionStore;
import com.selvirel.util.ServerSetting;

import lombok.SneakyThrows;

/**
 * 构造带会话 cookie 的 POST 请求
 */
public class RequestBuilder {

    protected RequestBuilder(String baseUrl) {

    }

    protected HttpUriRequest buildUploadRequest(String url, String path) {
        HttpPost request = new HttpPost(ServerSetting.route(url));
        String cookie = SessionStore.getInstance().toCookieString();
        // The cookie header is added only when the store gives a non-empty string, so a first
        // request goes out without one.
        if (cookie != null && cookie.length() > 0)
            request.addHeader("cookie", cookie);
        MultipartEntity entity = new MultipartEntity();
        FileBody imgBody = new FileBody(new File(path));
        // The file is sent as the multipart part named "file".
        entity.addPart("file", imgBody);
        request.setEntity(entity);
        return request;
    }

    @SneakyThrows
    protected HttpUriRequest buildPostRequest(String url, List<NameValuePair> params) {
        HttpPost request = new HttpPost(ServerSetting.route(url));
        String cookie = SessionStore.getInstance().toCookieString();
        if (cookie != null && cookie.length() > 0)
            request.addHeader("cookie", cookie);
        if (params != null)
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        return request;
    }
}
