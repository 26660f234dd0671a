/*
 * Reads the system property on every call, so a server set or cleared at run time applies to the
 * next request.
 */
package com.selvirel.util;

/**
 * 服务器设置：系统属性 selvirel.server（如 http://127.0.0.1:8765）设置后，
 * 应用的每个请求 http(s)://HOST/PATH?Q 改发到 <server>/HOST/PATH?Q；未设置时原样返回。
 */
public class ServerSetting {

    public static String route(String url) {
        String server = System.getProperty("selvirel.server");
        int i = url == null ? -1 : url.indexOf("://");
        // A URL already starting with the server is returned unchanged, so routing it twice adds
        // no second prefix.
        if (server == null || server.isEmpty() || i < 0 || url.startsWith(server)) {
            return url;
        }
        // The scheme is dropped, so http and https URLs with the same host and path route to the
        // same address.
        return server + "/" + url.substring(i + 3);
    }
}
