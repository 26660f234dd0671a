/*
 * Runs one worker thread that downloads files over HTTP GET, one queued Intent at a time.
 * Producers call addRequest, which appends under queueLock and wakes the worker; run takes the
 * oldest Intent, reads its REQUEST_IP extra, sends it through ServerSetting.route, and saves a 200
 * response's body in FileUtils.getSingleDir(). The optional IHttpDownloadResult receives the path
 * FileUtils returns on success, or null on failure along with a RESPONSE_ACTION_FAILD broadcast on
 * the context. The thread must be started before requests are served, and an interrupt ends it.
 */
package com.selvirel.service.download;

import android.content.Context;
import android.content.Intent;

import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.ServerSetting;

import java.io.InputStream;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDownloadThread extends Thread {

	private static final String TAG = HttpDownloadThread.class
			.getCanonicalName();

	/**
	 * Pending requests, guarded by queueLock; addRequest adds at the tail and run polls the head,
	 * so requests are served first in, first out.
	 */
	private LinkedList<Intent> requestQueue = new LinkedList<Intent>();

	private Object queueLock = new Object();

	private final IHttpDownloadResult resultListener;

	private Context context;

	public HttpDownloadThread(Context context, IHttpDownloadResult iHttpDownloadResult) {
		super();
		this.context = context;
		this.resultListener = iHttpDownloadResult;
	}

	private void saveDownloadedFile(Intent intent, InputStream input, String url) {
		// Uses the unrouted url. Example: for ".../lesson/a.mp3" the name is "a.mp3"; a URL with
		// no slash keeps the whole string, since lastIndexOf gives -1 and substring(0) follows.
		String fileName = url.substring(url.lastIndexOf("/") + 1);

		String path = FileUtils.saveStreamToDir(FileUtils.getSingleDir(),
				fileName, input);

		if (resultListener != null) {
			resultListener.onDownloadResult(intent, path);
		}
	}

	private void sendFailureBroadcast(Intent request) {
		if (resultListener != null) {
			resultListener.onDownloadResult(request, null);
		}
		Intent intent = new Intent();
		intent.setAction("RESPONSE_ACTION_FAILD");
		context.sendBroadcast(intent);
	}

	public void addRequest(Intent intent) {
		if (intent != null) {
			synchronized (queueLock) {
				requestQueue.add(intent);
				SelvirelLog.debug(getClass().getCanonicalName(),
						"addRequest containerList.size="
								+ requestQueue.size() +"  ,intent.action="+intent.getAction());

				// Wakes the worker if it is blocked in wait; notify must be called while holding
				// queueLock, or it throws IllegalMonitorStateException.
				queueLock.notify();
			}
		}

	}

	public void run() {
		try {
			Intent intent = null;
			while (true) {
				synchronized (queueLock) {
					if (requestQueue.size() < 1) {
						SelvirelLog.debug(
								getClass().getCanonicalName(),
								"run size containerList.size="
										+ requestQueue.size());
						// wait releases queueLock while blocked; after waking, intent is still
						// null for this pass.
						queueLock.wait();
					} else {
						SelvirelLog.debug(
								getClass().getCanonicalName(),
								"run intent containerList.size="
										+ requestQueue.size());
						intent = requestQueue.poll();
					}

				}

				// Reached after a wait, so the loop sleeps 100 ms and goes back to poll the queue.
				if (intent == null) {
					Thread.sleep(100);
					continue;
				}

				String url = intent.getStringExtra("com.selvirel.activity.REQUEST_IP");

				SelvirelLog.debug(TAG, "request url =" + url+"  ,action="+intent.getAction());

				// A new DefaultHttpClient is created for every request.
				HttpGet request = new HttpGet(ServerSetting.route(url));
				HttpClient client = new DefaultHttpClient();
				try {
					HttpResponse response = client.execute(request);
					// Only a 200 response with an entity is saved. A 200 without an entity
					// triggers neither the callback nor a broadcast. Any other status, or any
					// exception including one from saving, answers the receiver with code 0 and
					// broadcasts RESPONSE_ACTION_FAILD.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						HttpEntity entity = response.getEntity();
						if (entity != null) {
							saveDownloadedFile(intent, entity.getContent(), url);
						}
					} else {
						SelvirelLog.error(TAG, "request fail states code="
								+ response.getStatusLine().getStatusCode());
						sendFailureBroadcast(intent);
					}
				} catch (Exception e) {
					sendFailureBroadcast(intent);
					SelvirelLog.error(TAG, "run send request exception ="
							+ e.toString());
				}
				// Cleared so that a later pass that only waits does not send this request again.
				intent = null;
				Thread.sleep(100);

			}
		} catch (InterruptedException e) {
			// An interrupt during wait or sleep leaves the loop and ends the thread; requests
			// still queued are not served.
			SelvirelLog.error(TAG, "InterruptedException exception ="
					+ e.toString());
		}

	}

}
