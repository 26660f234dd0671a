/*
 * Sends requests through ServiceLauncher and checks what arrives on the ResultReceiver the caller
 * passes. Reply keeps the last code and bundle, and await() polls until a code has arrived. The
 * cases are: success (code 200 with a JSON result), server down (code 0 and no data), a task that
 * throws without stopping later requests, login storing the is_auth cookie without cookie
 * attributes, cookie values that contain '=', and a download saved to a file or failing with code
 * 0.
 */
package com.selvirel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.util.SessionStore;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceLauncherTest {
    /**
     * The province-list address; while the rule runs, it is answered by the test server, so
     * stopping that server makes it fail.
     */
    private static final String PROVINCES = "http://school.example/?z=app&m=register&ac=getprov";
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    /** Keeps the last reply a launcher's receiver got. */
    static class Reply extends ResultReceiver {
        /**
         * Null until a reply arrives, so "no reply yet" stays distinct from a failure code of 0.
         */
        Integer code;
        Bundle data;

        Reply() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            code = resultCode;
            data = resultData;
        }

        /**
         * Returns this, so a test can wait and read the reply in one expression.
         */
        Reply await() {
            ServiceHost.await(() -> code != null);
            return this;
        }

        String result() {
            // The result string lives in the bundle under this key; it is the response body, or
            // the saved file path for a download.
            return data.getString("com.selvirel.activity.RESPONSE_RESULT");
        }
    }

    @Test
    public void requestTravelsThroughTheServiceAndBack() {
        Reply reply = new Reply();
        ServiceLauncher.registerProvince(context, PROVINCES, reply);
        assertEquals(200, (int) reply.await().code);
        assertTrue(reply.result().contains("\"success\":true"));
    }

    @Test
    public void serverDownAnswersCodeZero() {
        server.server.stop();
        Reply reply = new Reply();
        ServiceLauncher.registerProvince(context, PROVINCES, reply);
        assertEquals(0, (int) reply.await().code);
        // A failed request carries no bundle at all.
        assertNull(reply.data);
    }

    @Test
    public void aFailingTaskDoesNotStopLaterRequests() {
        ServiceLauncher.registerProvince(context, PROVINCES, null); // the task throws on its missing receiver
        Reply reply = new Reply();
        // The second request still gets 200, so a task that threw leaves the service able to take
        // later requests.
        ServiceLauncher.registerProvince(context, PROVINCES, reply);
        assertEquals(200, (int) reply.await().code);
    }

    @Test
    public void passwordLoginKeepsTheSessionCookie() {
        Reply reply = new Reply();
        ServiceLauncher.startLogin(context, "http://app.service.example/?z=app&m=login", "demo", "demo123", "loginsubmit", reply);
        assertEquals(200, (int) reply.await().code);
        assertTrue(SessionStore.getInstance().getCookie("is_auth").length() > 0);
        // Attributes after ';', such as Path, are not stored as cookies of their own.
        assertNull(SessionStore.getInstance().getCookie("Path"));
    }

    @Test
    public void cookieValuesKeepTheirEqualsSigns() {
        // Only the first '=' separates name from value, so the value keeps "a=b==" whole. The
        // storeCookieList path on the next lines must do the same.
        SessionStore.getInstance().storeCookies(new Header[]{new BasicHeader("Set-Cookie", "is_auth=a=b==; Path=/; HttpOnly")});
        assertEquals("a=b==", SessionStore.getInstance().getCookie("is_auth"));
        SessionStore.getInstance().storeCookieList(List.of("sid=c2Vzc2lvbg==; Path=/"));
        assertEquals("c2Vzc2lvbg==", SessionStore.getInstance().getCookie("sid"));
    }

    @Test
    public void downloadSavesTheFileOrAnswersCodeZero() {
        Reply reply = new Reply();
        ServiceLauncher.getSpeakPageData(context, "http://content.example/lesson/L1.les", reply);
        assertEquals(200, (int) reply.await().code);
        // For a download the result is the path of the saved file, and that file must not be
        // empty.
        assertTrue(new File(reply.result()).length() > 0);

        // Stopped before the second download, so that request must fail with code 0.
        server.server.stop();
        Reply failed = new Reply();
        ServiceLauncher.getSpeakPageData(context, "http://content.example/lesson/L2.les", failed);
        assertEquals(0, (int) failed.await().code);
    }
}
