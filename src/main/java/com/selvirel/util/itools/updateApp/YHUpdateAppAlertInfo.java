/*
 * Checks for a newer app version. checkUpdate reads the installed package info and passes the
 * package name, version code, version name and SDK level to ServiceLauncher.updateApp, together
 * with an UpdateAppReceiver. The receiver parses the reply and shows a dialog only when the
 * reply's versionCode is higher than the installed one; the dialog's positive button opens the
 * download URL. activity must be set before checkUpdate is called.
 */
package com.selvirel.util.itools.updateApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.selvirel.entity.YHUpdataAppModel;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.WeakRefResultReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App update check: sends the app's id (package name), version code, version name and SDK level
 * to the server, and shows an alert only when the server has a newer version code. Reply:
 * {"success":true,"data":{"versionCode":2,"versionName":"1.1","downloadUrl":"http://...","fileSize":1024}}
 */
public class YHUpdateAppAlertInfo {
	private static final String TAG = "YHUpdateAppAlertInfo";

	public Activity activity;

	public void checkUpdate() {
		PackageInfo packageInfo;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			SelvirelLog.error(TAG, "no package info:" + e);
			return;
		}
		// The Handler is created on the calling thread's looper, so the reply is handled there;
		// call this from a thread with a looper, such as the main thread.
		ServiceLauncher.updateApp(activity, "http://app.service.example/?z=app&m=update",
				activity.getPackageName(), String.valueOf(packageInfo.versionCode),
				packageInfo.versionName, String.valueOf(Build.VERSION.SDK_INT),
				new UpdateAppReceiver(activity, new Handler(), packageInfo.versionCode));
	}

	private static void showUpdateAlert(final Activity activity, final YHUpdataAppModel model) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("版本更新");
		builder.setMessage("发现新版本 " + model.versionName + "，是否更新？");
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Hands the URL to whatever app handles ACTION_VIEW for it; nothing is downloaded
				// here.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.downloadUrl)));
			}
		});
		builder.setNegativeButton("以后再说", null);
		builder.show();
	}

	/**
	 * Static and weakly bound to the activity, so a slow reply does not keep a closed screen
	 * alive.
	 */
	private static class UpdateAppReceiver extends WeakRefResultReceiver<Activity> {
		private final int currentVersionCode;

		public UpdateAppReceiver(Activity activity, Handler handler, int currentVersionCode) {
			super(activity, handler);
			this.currentVersionCode = currentVersionCode;
		}

		@Override
		protected void handleResult(Activity activity, int resultCode, Bundle resultData) {
			// Skips failed requests and screens that are closing, so no dialog is shown on a
			// finishing activity.
			if (resultData == null || resultCode != 200 || activity.isFinishing()) {
				return;
			}
			String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
			SelvirelLog.debug(TAG, "update result:" + result);
			try {
				JSONObject json = new JSONObject(result);
				// A missing success, data or required field throws JSONException, which is only
				// printed.
				if (!json.getBoolean("success")) {
					return;
				}
				JSONObject data = json.getJSONObject("data");
				YHUpdataAppModel model = new YHUpdataAppModel();
				model.versionCode = data.getInt("versionCode");
				model.versionName = data.getString("versionName");
				model.downloadUrl = data.getString("downloadUrl");
				// Optional field; it is 0 when absent.
				model.fileSize = data.optInt("fileSize");
				// An installed code of 1 against a server code of 2 shows the dialog; an equal or
				// lower code shows nothing.
				if (model.versionCode > currentVersionCode) {
					showUpdateAlert(activity, model);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
