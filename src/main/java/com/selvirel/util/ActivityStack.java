/*
 * Keeps one app-wide stack of weak references to activities so that every open screen can later be
 * finished together. push moves an activity to the top by first dropping any entries that already
 * hold it, remove drops those entries without pushing, and finishAll calls finish on each live
 * entry that is not already finishing. The loops test each reference for null, so entries whose
 * activity has been collected are skipped.
 */
package com.selvirel.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ActivityStack {
    private Stack<WeakReference<Activity>> activityStack;
    private WeakReference<Activity> currentActivity;
    private static ActivityStack instance;

    public static ActivityStack getInstance() {
        // Created on the first call; every later call returns the same stack.
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    private ActivityStack() {
        activityStack = new Stack<WeakReference<Activity>>();
    }

    public void push(Activity activity) {

        // Matches are gathered first and removed afterwards, because removing from the stack
        // inside the for-each loop would throw ConcurrentModificationException.
        List<WeakReference<Activity>> list = new ArrayList<WeakReference<Activity>>();
        for (WeakReference<Activity> ref : activityStack) {
            Activity stacked = ref.get();
            if (stacked != null && activity == stacked) {
                list.add(ref);
            }
        }
        for (WeakReference<Activity> ref : list) {
            activityStack.remove(ref);
        }

        currentActivity = new WeakReference<Activity>(activity);
        activityStack.push(currentActivity);
    }

    public void finishAll() {
        // The stack is not emptied here, so entries stay until remove is called for each activity.
        for (WeakReference<Activity> ref : activityStack) {
            Activity stacked = ref.get();
            if (stacked != null && !stacked.isFinishing()) {
                stacked.finish();
            }
        }
    }

    public void remove(Activity activity) {

        // Same two-pass removal as push; WeakReference does not override equals, so Stack.remove
        // takes out exactly the matched entries.
        List<WeakReference<Activity>> list = new ArrayList<WeakReference<Activity>>();
        for (WeakReference<Activity> ref : activityStack) {
            Activity stacked = ref.get();
            if (stacked != null && activity == stacked) {
                list.add(ref);
            }
        }
        for (WeakReference<Activity> ref : list) {
            activityStack.remove(ref);
        }
    }
}
