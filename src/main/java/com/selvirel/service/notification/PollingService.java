/*
 * Shows a notification again and again from a background thread once an Intent with the
 * POLLING_ACTION action arrives. onHandleIntent starts a PollingThread that calls showNotification
 * every 20 seconds; each call cancels and reposts notification id 1000, whose content intent opens
 * SplashActivity. Starting again interrupts the previous thread and replaces it, and stopPolling
 * interrupts the current one; the thread then ends because the catch clears isRunning.
 */
package com.selvirel.service.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.selvirel.R;
import com.selvirel.activity.SplashActivity;
import com.selvirel.util.SelvirelLog;

public class PollingService {
	private Context context;
	private Notification notification;
	private NotificationManager notificationManager;
	private PollingThread pollingThread;

	public PollingService(Context context) {
		this.context = context;
		setup();
	}

	private void setup() {
		notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);

		// These settings hold only until the first showNotification, which assigns the builder's
		// result to this same field.
		notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = "New Message";
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
	}

	private void showNotification() {

		// Cancelling id 1000 first clears the earlier post, so each pass shows the notification
		// anew.
		notificationManager.cancel(1000);
		Intent intent = new Intent(context, SplashActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent,
				16 | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channelId"); // the channel SelviRelService creates
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker("selvirel");
		builder.setWhen(0L);
		builder.setContentTitle("hello");
		builder.setContentText("bbbbb");
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		builder.setOngoing(false);

		notification = builder.build();
		notificationManager.notify(1000,
				notification);
	}

	// Polling thread
	class PollingThread extends Thread {
		private boolean isRunning;

		public PollingThread() {
			isRunning = true;
		}

		public void run() {
			while (isRunning) {
				try {
					showNotification();
					Thread.sleep(20000L);
				} catch (Exception e) {
					// Any exception ends the loop, whether the InterruptedException that
					// interrupt() causes in sleep or a failure inside showNotification.
					isRunning = false;
					SelvirelLog.error("PollingService",
							"isRunning:" + isRunning + " ,e:" + e);
				}
			}
		}
	}

	public void onHandleIntent(Intent intent, Context context) {
		if (null == intent) {
			SelvirelLog.error("PollingService", "onHandleIntent action=null");
			return;
		}

		String action = intent.getAction();

		if ("com.selvirel.service.PollingService.POLLING_ACTION".equals(action)) {
			startPollingThread();
		}
	}

	private void startPollingThread() {
		// Interrupting the old thread makes its sleep throw, so it exits and only the new thread
		// keeps posting.
		if (null != pollingThread) {
			pollingThread.interrupt();
			pollingThread = null;
		}
		pollingThread = new PollingThread();
		pollingThread.start();
	}

	public void stopPolling() {
		if (null != pollingThread) {
			pollingThread.interrupt();
			pollingThread = null;
		}
	}

}
