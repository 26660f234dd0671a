/*
 * Robolectric tests of registration, reached as a user reaches it: the login screen's registration
 * button opens a dialog, and the chosen item starts the screen. A short password or a second entry
 * that differs is refused with a toast before anything is sent. With a registration code, the
 * account registers and then logs in to the main screen. A refusal from the server is shown in a
 * dialog, and a stopped server gives the inner-error toast.
 */
package com.selvirel.activity;

import static com.selvirel.activity.LoginActivityTest.next;
import static com.selvirel.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.util.SessionStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {
    @Rule
    public final SignIn.Server server = new SignIn.Server();
    private Activity reg;

    @Before
    public void setUp() {
        // Item 1 of the dialog is the one that leads to RegistrationActivity.
        reg = open(1, RegistrationActivity.class);
    }

    /** The login screen's registration dialog, its item chosen: the screen it opens. */
    static <T extends Activity> T open(int item, Class<T> type) {
        // Robolectric records a started activity without launching it, so the captured intent is
        // replayed into a new controller.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.registvc_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return Robolectric.buildActivity(type, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /**
     * Fills the account field and both password fields through LoginActivityTest.type, then
     * submits.
     */
    private void fill(String account, String password, String again) {
        type(reg, R.id.input_registration_accout_et, account);
        type(reg, R.id.input_registration_password_et, password);
        type(reg, R.id.input_registration_password_again_et, again);
        reg.findViewById(R.id.finish_registration_btn).performClick();
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "title: message" only while the dialog shows, otherwise null, so polling can
        // wait for it to appear.
        return dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : null;
    }

    @Test
    public void registrationWithACodeRefusesBadPasswordsThenRegistersAndLogsIn() {
        // Five characters are refused as too short, while seven are accepted below.
        fill("alice", "abc12", "abc12");
        assertEquals(reg.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        fill("alice", "secret1", "secret2");
        assertEquals(reg.getString(R.string.password_again_err), ShadowToast.getTextOfLatestToast());
        // No login action and at most one service start show that both refusals stayed on the
        // screen.
        assertTrue(SplashActivityTest.loginRequests().isEmpty() && shadowOf(reg.getApplication()).getAllStartedServices().size() <= 1);

        // The code field is filled once and stays filled for the submit below.
        type(reg, R.id.input_registration_code_et, "CODE-1");
        fill("alice", "secret1", "secret1");
        // Reaching MainActivity shows that the new account was also used to log in.
        assertEquals(MainActivity.class.getName(), next(reg)); // registered, then logged in with the new account
        assertEquals("alice", SessionStore.getInstance().getUserName());
    }

    @Test
    public void refusedRegistrationShowsTheServersReason() {
        // The test server already has demo, so it refuses, and its reason becomes the dialog
        // message.
        fill("demo", "secret1", "secret1");
        ServiceHost.await(() -> alert() != null);
        assertEquals("注册失败: 用户名 demo 已被注册", alert());

        // Once the server is stopped, the request fails, and the screen shows request_inner_err
        // instead of a dialog.
        server.server.stop();
        fill("carol", "secret1", "secret1");
        ServiceHost.await(() -> reg.getString(R.string.request_inner_err).equals(ShadowToast.getTextOfLatestToast()));
    }
}
