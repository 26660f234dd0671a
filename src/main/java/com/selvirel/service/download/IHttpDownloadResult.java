package com.selvirel.service.download;

import android.content.Intent;

/**
 * HttpDownloadThread calls this from its own worker thread.
 */
public interface IHttpDownloadResult {
    /**
     * Callback when download result
     * 
     * @param intent
     *            the request intent
     * @param path
     *            path of the saved file
     */
    void onDownloadResult(Intent intent, String path);
}
