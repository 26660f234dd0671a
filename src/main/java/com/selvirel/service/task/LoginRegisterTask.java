/*
 * Handles the download requests, chosen by the intent's action, on the scheduler thread. It uses
 * the same reply pattern as GeneralRequestTask: code 200 with a bundle when the api call returns
 * non-null, otherwise code 0 with no bundle. Most branches fetch a file into one of the FileUtils
 * directories and return the saved path under RESPONSE_SAVE_PATH. The whole-data, daily and avatar
 * branches return their result under RESPONSE_RESULT instead.
 */
package com.selvirel.service.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.selvirel.util.FileUtils;

public class LoginRegisterTask extends BaseTask {
    protected final Intent intent;
    protected final ResultReceiver receiver;

    public LoginRegisterTask(final Context context, final Intent intent, final ResultReceiver receiver) {
        super("LoginRegisterTask");
        this.receiver = receiver;
        this.intent = intent;
    }

    @Override
    protected void perform() {
        if (intent == null) {
            Log.e("LoginRegisterTask", "performExecute mIntent = null");
            return;
        }

        String action = intent.getAction();
        Bundle resultBundle = new Bundle();
        // Unlike GeneralRequestTask, there is no default here: a missing address extra is passed
        // on as null.
        String request_ip = intent.getStringExtra("com.selvirel.activity.REQUEST_IP");
        // Read once for every action, but only the downloadItem and downloadTestItem branches use it.
        String request_id = intent.getStringExtra("com.selvirel.activity.REQUEST_ID");
        // The REQUEST_FILENAME extra names the file that downloadToRoot writes, given the address
        // to fetch from.
        if ("com.selvirel.activity.MainActivity.REQUEST_ACTION_MAIN_ALL_DATA".equals(action)) {
            String filename = intent.getStringExtra("com.selvirel.activity.REQUEST_FILENAME");
            final String response = api.downloadToRoot(request_ip, filename);
            // The null test comes first here, but the outcome matches GeneralRequestTask: null
            // gives code 0 with no bundle.
            if (response == null) {
                receiver.send(0, null);
            } else {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            }
        } else if ("com.selvirel.activity.MainActivity.REQUEST_ACTION_EVERY_DAY".equals(action)) {
            // The daily fetch needs only the address; its result goes under RESPONSE_RESULT.
            final String response = api.downloadAuto(request_ip);
            if (response == null) {
                receiver.send(0, null);
            } else {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_READ_SINGLE_COURSE".equals(action)) {
            // downloadTo saves whatever the address serves into the single directory; the returned
            // path goes under RESPONSE_SAVE_PATH.
            final String xmlFilePath = api.downloadTo(request_ip, FileUtils.getSingleDir());
            if (xmlFilePath == null) {
                receiver.send(0, null);
            } else {
                resultBundle.putString("com.selvirel.activity.RESPONSE_SAVE_PATH", xmlFilePath);
                receiver.send(200, resultBundle);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_SPREAK_COURSE_ITEM".equals(action)) {
            // The four downloadItem branches differ only in the directory: package, course, lesson
            // and single.
            final String xmlFilePath = api.downloadItem(request_ip, request_id, FileUtils.getPkgDir() );
            if (xmlFilePath == null) {
                receiver.send(0, null);
            } else {
                resultBundle.putString("com.selvirel.activity.RESPONSE_SAVE_PATH", xmlFilePath);
                receiver.send(200, resultBundle);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_GET_ORALLESSONS_INFO".equals(action)) {
            final String xmlFilePath = api.downloadItem(request_ip, request_id, FileUtils.getCourseDir() );
            if (xmlFilePath == null) {
                receiver.send(0, null);
            } else {
                resultBundle.putString("com.selvirel.activity.RESPONSE_SAVE_PATH", xmlFilePath);
                receiver.send(200, resultBundle);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_GET_ORALLESSON_INFO".equals(action)) {
            final String xmlFilePath = api.downloadItem(request_ip, request_id, FileUtils.getLessonDir() );
            if (xmlFilePath == null) {
                receiver.send(0, null);
            } else {
                resultBundle.putString("com.selvirel.activity.RESPONSE_SAVE_PATH", xmlFilePath);
                receiver.send(200, resultBundle);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_SPREAK_LESSON_ITEM".equals(action)) {
            final String xmlFilePath = api.downloadItem(request_ip, request_id, FileUtils.getSingleDir() );
            if (xmlFilePath == null) {
                receiver.send(0, null);
            } else {
                resultBundle.putString("com.selvirel.activity.RESPONSE_SAVE_PATH", xmlFilePath);
                receiver.send(200, resultBundle);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_SPREAK_TEST_ITEM".equals(action)) {
            // Same single directory as SPREAK_LESSON_ITEM, but through downloadTestItem instead of
            // downloadItem.
            final String xmlFilePath = api.downloadTestItem(request_ip, request_id, FileUtils.getSingleDir() );
            // A null path from the download means failure, and the caller gets code 0.
            if (xmlFilePath == null) {
                receiver.send(0, null);
            } else {
                resultBundle.putString("com.selvirel.activity.RESPONSE_SAVE_PATH", xmlFilePath);
                receiver.send(200, resultBundle);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_SPREAK_PACKAGE_ALL_DATA".equals(action)) {
            // Makes the same downloadToRoot call as MAIN_ALL_DATA. Although the variable is named
            // xmlFilePath, the value is sent under RESPONSE_RESULT.
            String filename = intent.getStringExtra("com.selvirel.activity.REQUEST_FILENAME");
            final String xmlFilePath = api.downloadToRoot(request_ip, filename);
            if (xmlFilePath == null) {
                receiver.send(0, null);
            } else {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", xmlFilePath);
                receiver.send(200, resultBundle);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_USER_AVATAR".equals(action)) {
            // The file name comes from FileUtils.getHeadXmlName() rather than from the intent. An
            // action that matches none of these branches gets no reply.
            final String response = api.downloadHeadXml(request_ip, FileUtils.getHeadXmlName());
            if (response == null) {
                receiver.send(0, null);
            } else {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            }
        }
    }
}
