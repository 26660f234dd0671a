/*
 * Foreground service that takes each request as a start intent and routes it to one of four
 * handlers by which extra key the intent carries. onCreate posts the ongoing notification, starts
 * a Scheduler shared by the request and resource handlers, builds the download and polling
 * handlers, and extracts the model file on a separate thread. onDestroy stops polling, the
 * download thread and the scheduler.
 */
package com.selvirel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.selvirel.R;
import com.selvirel.service.dispatch.Scheduler;
import com.selvirel.service.notification.PollingService;
import com.selvirel.util.FileUtils;

public class SelviRelService extends Service {
    private IntentRequestHandler requestHandler;
    private ResourceIntentHandler resourceHandler;
    private HttpDownloadHandler downloadHandler;
    private PollingService pollingService;
    private Scheduler scheduler;
    // 通知栏对象
    NotificationManager notificationManager;
    // 通道id
    String channelId = "channelId";
    // 通道名称
    String channelName = "channelName";

    /**
     * 创建常驻通知栏通知。
     *
     */
    private Notification createNotification() {
        Notification.Builder builder = new Notification.Builder(this)
                // 设置小图标
                .setSmallIcon(R.drawable.selvirel_app_logo)
                // 设置通知标题
                .setContentTitle("口语伙伴")
                // 设置通知内容
                .setContentText("口语伙伴正在运行...");

        // android8.0后使用setChannelId()设置通道id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later this id must match the channel that
            // startForegroundWithChannel creates before it calls startForeground.
            builder.setChannelId(channelId);
        }
        return builder.build();
    }

    /**
     * Creates the channel first so that the notification from createNotification can use it, then
     * promotes the service with notification id 1.
     */
    private void startForegroundWithChannel() {
        // 获取系统通知栏服务
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // android8.0后需要创建通道，设置通道重要性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    // 通道id
                    channelId,
                    // 通道名称
                    channelName,
                    // 通道重要性
                    NotificationManager.IMPORTANCE_HIGH
            );
            // 创建通道
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // 启动前台服务
        startForeground(1, createNotification());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 启动前台服务
        startForegroundWithChannel();
        // 初始化任务调度器
        scheduler = new Scheduler();
        // Started before the two handlers that enqueue onto it are created, so it can accept tasks
        // as soon as onStart routes an intent.
        scheduler.start();
        // 启动各功能服务
        requestHandler = new IntentRequestHandler(scheduler);
        resourceHandler = new ResourceIntentHandler(scheduler);
        downloadHandler = new HttpDownloadHandler(this);
        pollingService = new PollingService(this);
        // 异步加载资源
        new Thread() {
            @Override
            public void run() {
                FileUtils.extractModelFile(SelviRelService.this);
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts down the polling service, the download thread and the scheduler that onCreate
        // started.
        pollingService.stopPolling();
        downloadHandler.stop();
        if (scheduler != null) {
            scheduler.stop();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Reached through the default onStartCommand; a null intent is logged and dropped.
        if (intent == null) {
            Log.e("SelviRelService", "service intent = null");
            return;
        }
        // Keys are checked in this order and only the first one present is used. An intent
        // carrying both a login key and a resource key goes only to requestHandler, and an intent
        // with none of the four keys is ignored.
        if (intent.hasExtra("com.isyab.service.LoginRegisterService")) {
            requestHandler.handleIntent(intent, this);
        } else if (intent.hasExtra("com.isyab.service.ObtainResourceService")) {
            resourceHandler.onHandleIntent(intent, this);
        } else if (intent.hasExtra("com.isyab.service.EXTRA_FROM_HTTP_DOWNLOAD_SERVER")) {
            downloadHandler.handleRequest(intent, this);
        } else if (intent.hasExtra("com.isyab.service.PollingService")) {
            pollingService.onHandleIntent(intent, this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only through start intents.
        return null;
    }
}
