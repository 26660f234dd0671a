package com.selvirel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.SessionStore;
import com.selvirel.util.itools.YHItools;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

import standin.StandInServer;

/**
 * Signs in through the app's own login requests and keeps what the login screens keep on success
 * (YHItools' password receiver, LoginActivity's IP receiver). settle() waits until the requests
 * already queued are answered (the service runs them in order).
 */
public final class SignIn {
    private SignIn() {
    }

    /** A test's stand-in server, with the app pointed at it; Lessons and CourseScreens add to it. */
    public static class Server extends ExternalResource {
        public StandInServer server;

        @Override
        protected void before() {
            ServiceHost.reset();
            server = StandInServer.start(0);
            System.setProperty("selvirel.server", base());
        }

        @Override
        protected void after() {
            server.stop();
            System.clearProperty("selvirel.server");
        }

        public String base() {
            return "http://127.0.0.1:" + server.port();
        }
    }

    /** Starts a request with a receiver and returns the reply's body once it came (null on code 0). */
    public static String reply(Consumer<ResultReceiver> launch) {
        Bundle[] reply = new Bundle[1];
        boolean[] done = new boolean[1];
        launch.accept(new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                reply[0] = resultData;
                done[0] = true;
            }
        });
        ServiceHost.await(() -> done[0]);
        return reply[0] == null ? null : reply[0].getString("com.selvirel.activity.RESPONSE_RESULT");
    }

    public static String settle() {
        return reply(r -> ServiceLauncher.getInstitutionInfo(app(), "http://app.service.example/?z=app&m=cp&ac=org&op=getorg", r));
    }

    public static void password(String user, String password) {
        reply(r -> ServiceLauncher.startLogin(app(), "http://app.service.example/?z=app&m=login", user, password, "loginsubmit", r));
        SessionStore.getInstance().saveUserName(user);
        SessionStore.getInstance().savePassword(password);
        YHItools.putSharedString(app(), "LOGIN_STATE_VALUE", "1");
    }

    public static void ip() throws JSONException {
        String reply = reply(r -> ServiceLauncher.startIpLogin(app(), "http://portal.example/?z=app&m=login&mode=ip", r));
        SessionStore.getInstance().setDisplayName(new JSONObject(reply).getJSONObject("data").getString("dispname"));
        YHItools.putSharedString(app(), "LOGIN_STATE_VALUE", "0");
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
