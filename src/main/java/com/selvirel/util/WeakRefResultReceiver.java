/*
 * Base for result receivers that hold their owner only weakly, so a pending request does not keep
 * a screen alive. Results that arrive after the owner is collected are dropped.
 */
package com.selvirel.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

/**
 * 请求结果接收器基类：弱引用持有页面，页面仍在时把结果交给子类。
 * 子类覆写 handleResult。
 */
public class WeakRefResultReceiver<T> extends ResultReceiver {
    private final WeakReference<T> ownerRef;

    public WeakRefResultReceiver(T owner, Handler handler) {
        super(handler);
        ownerRef = new WeakReference<>(owner);
    }

    /**
     * Final so that subclasses cannot skip the owner check; handleResult always gets a non-null
     * owner.
     */
    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData) {
        T owner = ownerRef.get();
        if (owner != null) {
            handleResult(owner, resultCode, resultData);
        }
    }

    protected void handleResult(T owner, int resultCode, Bundle resultData) {
    }
}
