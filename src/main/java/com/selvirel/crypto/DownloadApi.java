/*
 * Downloads a server response over POST and writes it to a local file; the methods differ only in
 * the form fields sent and the path chosen. Each one builds the request through the inherited
 * buildPostRequest and passes it, with a FileResponseParser, to a new NetworkTask, returning that
 * parser's result.
 */
package com.selvirel.crypto;

import android.text.TextUtils;

import com.selvirel.io.parser.FileResponseParser;
import com.selvirel.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 下载接口
 */
public class DownloadApi extends RequestBuilder {

    public DownloadApi(String url) {
        super(url);
    }

    /**
     * 取 url 中最后一个 "=" 之后的内容作为 xml 文件名
     */
    private String generateFileName(String url) {
        // Names the file after the text that follows the last "=" and adds ".xml" under the root
        // directory, so "get?id=42" gives "42.xml". With no "=", the index is -1, start becomes 0
        // and the whole url is used.
        String ext = ".xml";
        Random rand = new Random();
        // The random name from 100 to 199 is used only for an empty or null url, and it is
        // returned without the root directory.
        int upper = rand.nextInt(100) + 100;
        if (TextUtils.isEmpty(url)) {
            return upper + ext;
        }
        int start = url.lastIndexOf("=");
        if (start >= url.length()) {
            return upper + ext;
        }
        start++;
        String fileUrl = url.substring(start);
        fileUrl = fileUrl + ext;
        return requireInside(FileUtils.getRootDir(), FileUtils.getRootDir() + "/" + fileUrl);
    }

    /**
     * Canonicalises both paths, following ".." and links, and requires the target to begin with
     * the directory plus a separator. For dir "/data", "/data/../etc/a.xml" becomes "/etc/a.xml"
     * and is rejected. When the check passes, the unresolved path is returned.
     */
    private static String requireInside(String dir, String path) {
        try {
            String base = new File(dir + "/").getCanonicalPath();
            // The added separator keeps "/data2/a.xml" from matching the prefix "/data".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String target = new File(path).getCanonicalPath();
            if (!target.startsWith(base)) {
                throw new IllegalArgumentException("path outside " + dir + ": " + path);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid path: " + path, e);
        }
        return path;
    }

    private String resolveSavePath(String url, String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (TextUtils.isEmpty(url))
            return url;
        int start = url.lastIndexOf("/");
        start = start + 1;
        String fileName = url.substring(start);
        fileName = dir + "/" + fileName;
        return requireInside(dir, fileName);
    }

    private String buildXmlPath(String dir, String fileName) {
        File file = new File(dir);
        file.mkdirs();
        return requireInside(dir, dir + "/" + fileName + ".xml");
    }

    /**
     * For example, lid "7" with suffix "q" gives "dir/7_q.xml".
     */
    private String buildLessonXmlPath(String dir, String lid, String suffix) {
        (new File(dir)).mkdirs();
        return requireInside(dir, dir + "/" + lid + "_" + suffix + ".xml");
    }

    public String downloadToRoot(String url, String fileName) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new FileResponseParser(FileUtils.getRootDir() + "/" + fileName));
    }

    public String downloadAuto(String url) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new FileResponseParser(generateFileName(url)));
    }

    public String downloadTo(String url, String dir) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new FileResponseParser(resolveSavePath(url, dir)));
    }

    public String downloadLesson(String url, String lid, String dir, String suffix) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The lesson id is sent as the form field "lid".
        params.add(new BasicNameValuePair("lid", lid));
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new FileResponseParser(buildLessonXmlPath(dir, lid, suffix)));
    }

    public String downloadItem(String url, String id, String dir) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The id is sent as the field "q" and names the file "dir/id.xml"; downloadTestItem does
        // exactly the same.
        params.add(new BasicNameValuePair("q", id));
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new FileResponseParser(buildXmlPath(dir, id)));
    }

    public String downloadTestItem(String url, String id, String dir) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("q", id));
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new FileResponseParser(buildXmlPath(dir, id)));
    }
}
