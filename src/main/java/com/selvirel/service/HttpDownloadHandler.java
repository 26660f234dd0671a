/*
 * Queues page-data requests on a background HttpDownloadThread started in the constructor and gets
 * each outcome back through onDownloadResult. That callback answers the ResultReceiver carried in
 * the request intent. Only intents with the speak-page-data action are queued or answered.
 */
package com.selvirel.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.selvirel.service.download.HttpDownloadThread;
import com.selvirel.service.download.IHttpDownloadResult;
import com.selvirel.util.SelvirelLog;

public class HttpDownloadHandler implements IHttpDownloadResult {
    private HttpDownloadThread downloader;

    public HttpDownloadHandler(Context ctx) {
        startDownloader(ctx);
    }

    private void startDownloader(Context ctx) {
        if (downloader == null) {
            downloader = new HttpDownloadThread(ctx, this);
        }
        downloader.start();
    }

    @Override
    public void onDownloadResult(Intent intent, String result) {
        Bundle bundle = new Bundle();
        // The receiver comes from the request intent itself. A non-null result is sent with code
        // 200 and the text in the bundle, and a null result with code 0 and no bundle.
        ResultReceiver receiver = intent.getParcelableExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER");
        if ("com.selvirel.activity.REQUEST_ACTION_SPREAK_PAGE_DATA".equals(intent.getAction())) {
            if (result != null) {
                bundle.putString("com.selvirel.activity.RESPONSE_RESULT", result);
                receiver.send(200, bundle);
            } else {
                receiver.send(0, null);
            }
        }
    }

    /**
     * Ends the download thread; a download under way still finishes first.
     */
    public void stop() {
        downloader.interrupt();
    }

    public void handleRequest(Intent intent, Context ctx) {
        if (intent == null) {
            SelvirelLog.error("HttpDownloadServer", "onHandleIntent action=null");
            return;
        }
        if (downloader == null) {
            return;
        }
        if ("com.selvirel.activity.REQUEST_ACTION_SPREAK_PAGE_DATA".equals(intent.getAction())) {
            downloader.addRequest(intent);
        }
    }
}
