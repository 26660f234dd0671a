/*
 * Service that takes requests as broadcasts. onCreate registers a receiver for a fixed list of
 * request actions, extracts the model file on a separate thread and starts an HttpRequestThread.
 * handleAction adds each received intent whose action is not null to that thread's queue.
 * onDestroy unregisters the receiver and interrupts the thread.
 */
package com.selvirel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.selvirel.network.HttpRequestThread;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;

public class SelviRelService1  extends Service  {

	private final String serviceTag = SelviRelService1.class.getCanonicalName();
	private BroadcastReceiver actionReceiver = null;
	private HttpRequestThread httpThread = null;

	private void handleAction(Intent intent) {
		String action = intent.getAction();
		SelvirelLog.debug(serviceTag, "onReceive action="+action);
		if(action == null){
			SelvirelLog.debug(serviceTag, "onReceive action == null and return");
			return;
		}
		// The receiver is registered without a handler, so onReceive runs on the main thread. It
		// cannot fire until onCreate has returned, and by then httpThread has already been
		// created.
		if(httpThread!= null){
			SelvirelLog.debug(serviceTag, "onReceive mHttpRequestHandlerThread.addRequest()");
			httpThread.addRequest(intent);
		}
	}

	/**
	 * Creates the thread at most once per instance and starts it. It is called only from onCreate,
	 * since calling Thread.start twice throws IllegalThreadStateException.
	 */
	private void startHttpThread(Context context){
		if(httpThread == null){
			httpThread = new HttpRequestThread(context);
		}
		httpThread.start();
	}


	/**
	 * Interrupting only signals the thread. Any exception is logged and not rethrown, so a failure
	 * here does not escape onDestroy.
	 */
	public void stopHttpThread(){
		try{
			if(httpThread != null){
				httpThread.interrupt();
			}
		}catch (Exception e){
			SelvirelLog.debug(serviceTag, "exception e="+e.toString());
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		SelvirelLog.debug(serviceTag, "SelviRelService oncreate");
		// Only broadcasts whose action is in this list reach the receiver and from there the HTTP
		// thread.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selvirel.activity.StartActivity.REQUEST_ACTION_INSTITUTION");
		intentFilter.addAction("com.selvirel.activity.MainActivity.REQUEST_ACTION_DIALY_URL");
		intentFilter.addAction("com.selvirel.activity.MainActivity.REQUEST_ACTION_RECOMMEND_URL");
		intentFilter.addAction("com.selvirel.activity.MainActivity.REQUEST_ACTION_RECOMMEND_PIC");
		intentFilter.addAction("com.selvirel.activity.MyReadCourseActivity.REQUEST_ACTION_MY_COURSE_URL");
		intentFilter.addAction("com.selvirel.activity.TotalSpeakCourseActivity.REQUEST_ACTION_MORE_SPREAK_PKG_URL");
		intentFilter.addAction("com.selvirel.activity.TotalReadCourseActivity.REQUEST_ACTION_MORE_READ_PKG_URL");
		intentFilter.addAction("com.selvirel.activity.SpreakSingleActivity.REQUEST_ACTION_SINGLE_SPREAK_XML_URL");
		intentFilter.addAction("com.selvirel.activity.SpreakSingleActivity.REQUEST_ACTION_SINGLE_SPREAK_WAV_URL");
		intentFilter.addAction("com.selvirel.activity.SpreakSingleActivity.REQUEST_ACTION_SINGLE_SPREAK_LES_URL");
		intentFilter.addAction("com.selvirel.activity.TotalCourseAdapter.REQUEST_ACTION_TOTAL_PKG_FILE_URL");
		intentFilter.addAction("com.selvirel.activity.REQUEST_ACTION_CONVER_PATH_URL");
		intentFilter.addAction("com.selvirel.activity.StartActivity.REQUEST_ACTION_INSTITUTION_NEW");
		intentFilter.addAction("com.selvirel.activity.RegistrationActivity.REQUEST_ACTION_REGISTRATION");
		intentFilter.addAction("com.selvirel.activity.LoginActivity.REQUEST_ACTION_LOGIN");
		intentFilter.addAction("com.selvirel.activity.REQUEST_ACTION_GET_ORALCOURSEPKGINFO");

		actionReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent dataIntent) {
				handleAction(dataIntent);
			}
		};
		// 注册broadcast更新广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 the receiver is registered as not exported, so broadcasts from other
			// apps are not delivered to it; older versions use the plain registration.
			registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, intentFilter);
		}
		// 抽取模型文件
		new Thread() {

			@Override
			public void run() {
				FileUtils.extractModelFile(SelviRelService1.this);
			}

		}.start();
		// 启动网络请求handler线程
		startHttpThread(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SelvirelLog.debug(serviceTag, "SelviRelService onDestroy selviRelReceiver="+actionReceiver);
		// The field is set to null after unregistering, so this code never unregisters the same
		// receiver twice, which would throw IllegalArgumentException.
		if (actionReceiver != null) {
			unregisterReceiver(actionReceiver);
			actionReceiver = null;
		}
		stopHttpThread();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
