/*
 * Wraps each non-null intent, with the ResultReceiver it carries (null when that extra is absent),
 * in a GeneralRequestTask and hands it to the shared Scheduler. handleIntent only enqueues and
 * returns.
 */
package com.selvirel.service;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import com.selvirel.service.dispatch.Scheduler;
import com.selvirel.service.task.GeneralRequestTask;

public class IntentRequestHandler {
    private final Scheduler executor;

    public IntentRequestHandler(Scheduler executor) {
        this.executor = executor;
    }

    public void handleIntent(Intent intent, Context ctx) {
        if (intent == null) {
            Log.e("GeneralRequestServer", "onHandleIntent action=null");
            return;
        }
        ResultReceiver receiver = intent.getParcelableExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER");
        executor.enqueue(new GeneralRequestTask(ctx, intent, receiver));
    }
}
