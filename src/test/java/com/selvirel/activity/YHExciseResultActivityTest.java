/*
 * Covers the exercise-result screen's avatar request and its two buttons. The first test signs in
 * through ServiceLauncher.startLogin and keeps the user name in SessionStore. It then starts the
 * screen and waits for the avatar URL to land in the preference under AVATAR. It checks the shown
 * score, and that the look-score button sets result code 11 with RESULTARRAYKEY and finishes,
 * while continue also finishes. The second test shows that with no kept user name no service is
 * started, and that a kept name without a server session ends in a refusal toast with no avatar
 * stored.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SessionStore;
import com.selvirel.service.ServiceLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YHExciseResultActivityTest {
    /**
     * Preference key the screen stores the avatar URL under; the tests read it back through
     * AppUtils.getPrefString.
     */
    private static final String AVATAR = "selvirel_user_head_path";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    @Test
    public void showsTheAvatarAndHandsBackTheScore() {
        // A one-element array lets the anonymous receiver record the outcome, since captured
        // locals must be effectively final; only result code 200 counts as signed in.
        boolean[] signedIn = new boolean[1];
        ServiceLauncher.startLogin(app, "http://app.service.example/?z=app&m=login", "demo", "demo123", "loginsubmit",
                new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        signedIn[0] = resultCode == 200;
                    }
                });
        ServiceHost.await(() -> signedIn[0]);
        SessionStore.getInstance().saveUserName("demo"); // as the login screen keeps it
        // The screen starts only after login succeeded and the name is kept, so its avatar request
        // goes out with a session established.
        YHExciseResultActivity activity = Robolectric.buildActivity(YHExciseResultActivity.class).setup().get();
        // The avatar arrives asynchronously, so the wait ends once the preference is non-empty.
        ServiceHost.await(() -> !TextUtils.isEmpty(AppUtils.getPrefString(app, AVATAR)));
        assertEquals("http://app.service.example/avatar/1.png", AppUtils.getPrefString(app, AVATAR));
        assertEquals("80", ((TextView) activity.findViewById(R.id.tv_scoreValue)).getText().toString());

        activity.findViewById(R.id.btn_look_score).performClick();
        assertEquals(11, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("RESULTARRAYKEY"));
        assertTrue(activity.isFinishing());    // closing hands the result back
        // A fresh instance is needed because the first one is already finishing; it starts out not
        // finishing, so the later check proves that continue finished it.
        YHExciseResultActivity again = Robolectric.buildActivity(YHExciseResultActivity.class).setup().get();
        assertFalse(again.isFinishing());
        again.findViewById(R.id.btn_continue).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void noAvatarIsAskedForWithoutSignInAndARefusalIsShown() {
        ServiceHost.await(() -> true); // the app's own start of its service
        Robolectric.buildActivity(YHExciseResultActivity.class).setup();
        // Without a kept user name, the screen starts no service, so no avatar request is made.
        assertNull(shadowOf(app).getNextStartedService());

        SessionStore.getInstance().saveUserName("demo"); // a name kept, but no session the server knows
        Robolectric.buildActivity(YHExciseResultActivity.class).setup();
        // The refusal arrives as a toast, and the wait ends when the latest toast shows exactly
        // that text.
        ServiceHost.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TextUtils.isEmpty(AppUtils.getPrefString(app, AVATAR)));
    }
}
