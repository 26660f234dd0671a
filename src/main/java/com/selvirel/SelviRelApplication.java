/*
 * Starts the app-wide service and the image loader when the process's Application is created, and
 * keeps that first instance in a static field for getInstance(). exitApp() tears down in a fixed
 * order: finish every tracked activity, ask the service to stop, then kill the process.
 */
package com.selvirel;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.selvirel.service.SelviRelService;
import com.selvirel.util.ActivityStack;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.image.ImageLoaderManager;

/**
 * @Description 全局Application
 * 继承android.app.Application，Application类用于维护全局应用程序状态
 */

public class SelviRelApplication extends Application{

    /**
     * Set only in onCreate and only while still null, so getInstance() returns null before
     * onCreate has run.
     */
    private static SelviRelApplication instance;

    public static SelviRelApplication getInstance() {
        return instance;
    }

    // 停止isayb服务
    private void stopSelviRelService() {
        Intent serviceIntent=new Intent(SelviRelApplication.this, SelviRelService.class);
        stopService(serviceIntent);
    }

    /**
     * 退出app、finish所有的activity，停止isayb服务，杀死当前进程
     */
    public void exitApp() {
        ActivityStack.getInstance().finishAll();
        stopSelviRelService();
        // Runs last, since nothing after killing its own process would execute.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (instance==null) {
            instance=this;
        }
        SelvirelLog.debug("SelviRelApplication", "SelviRelApplication selvirel start");
        // 定义意图
        Intent intentService = new Intent(this, SelviRelService.class);
        // 启动服务
        if (Build.VERSION.SDK_INT >= 26){
            startForegroundService(intentService);
        }else{
            startService(intentService);
        }

        //初始化图片加载器 ImageLoaderManager图片加载管理类
        ImageLoaderManager.getInstance().initImageLoader(this);
    }
}
