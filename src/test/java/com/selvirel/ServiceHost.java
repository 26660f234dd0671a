package com.selvirel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.selvirel.service.SelviRelService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

/**
 * Plays the host's part under Robolectric: hands each service intent the app started to one
 * SelviRelService, then idles the main looper so the replies reach their receivers.
 */
public final class ServiceHost {
    private static final String RECEIVER = "com.selvirel.activity.EXTRA_RESULT_RECEIVER";
    private static SelviRelService service;
    private static int startId;

    private ServiceHost() {
    }

    /**
     * The app keeps its first Application and SessionStore in statics, as a process would; each
     * test has a new Application, so a test starts by pointing them at it.
     */
    public static void reset() {
        try {
            java.lang.reflect.Field app = SelviRelApplication.class.getDeclaredField("instance");
            app.setAccessible(true);
            app.set(null, RuntimeEnvironment.getApplication());
            java.lang.reflect.Field store = com.selvirel.util.SessionStore.class.getDeclaredField("instance");
            store.setAccessible(true);
            store.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (service != null) {
            service.onDestroy();
            service = null;
        }
    }

    /** Delivers started intents and runs the main looper until done holds (10 s at most). */
    public static void await(BooleanSupplier done) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(SelviRelService.class).create().get();
                }
                ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
                if (receiver != null) {
                    // Robolectric's ResultReceiver.send runs onReceiveResult on the sending thread;
                    // on a device the reply is posted to the receiver's handler, the main thread.
                    intent.putExtra(RECEIVER, new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int code, Bundle data) {
                            new Handler(Looper.getMainLooper()).post(() -> receiver.send(code, data));
                        }
                    });
                }
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for the service's reply");
    }
}
