/*
 * Takes an incoming Intent and hands a LoginRegisterTask, holding the context, the intent and its
 * result receiver, to the Scheduler given at construction; a null intent is logged and dropped.
 */
package com.selvirel.service;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import com.selvirel.service.dispatch.Scheduler;
import com.selvirel.service.task.LoginRegisterTask;

public class ResourceIntentHandler {

    private final Scheduler executor;

    public ResourceIntentHandler(Scheduler executor) {
		this.executor = executor;
    }

    public void onHandleIntent(Intent intent, Context context) {
        if (null == intent) {
            Log.e("ObtainResourceService", "onHandleIntent action=null");
            return;
        }

        // Yields null if the extra is absent, and that null is passed on to the task unchecked.
        ResultReceiver resultReceiver = intent.getParcelableExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER");

        executor.enqueue(new LoginRegisterTask(context, intent,resultReceiver));
    }
}
