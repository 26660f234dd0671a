/*
 * Robolectric tests of the sign-in paths: password, campus IP, organisation, QQ and WeChat. Each
 * test builds LoginActivity with the SignIn.Server rule, clicks its controls, and uses
 * ServiceHost.await to let requests be processed until a toast, dialog state, popup or started
 * activity appears. Success is judged by the next started activity being MainActivity and by what
 * SessionStore and the YHItools shared strings hold afterwards. SplashActivityTest.loginRequests
 * and laterStart show whether login requests were sent and what a later start opens. type and next
 * are package-visible static helpers.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.third.ThirdPartyAuth;
import com.selvirel.util.SessionStore;
import com.selvirel.util.itools.YHItools;
import com.selvirel.wxapi.AuthConfig;
import com.selvirel.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * MainActivity's class name, which is compared with the component of each started intent.
     */
    private static final String MAIN = MainActivity.class.getName();
    /**
     * The Robolectric application, used to read started services and popup windows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final SignIn.Server server = new SignIn.Server();
    private LoginActivity login;

    @Before
    public void setUp() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Sets an EditText's text directly; no key events are sent.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Hands the requests to the service until the activity opens another screen; its class name. */
    static String next(Activity activity) {
        // peekNextStartedActivity leaves the intent in place while waiting. getNextStartedActivity
        // then removes it, so a second call to next waits for a further start.
        ServiceHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void passwordLoginRefusesEmptyFieldsAndWrongPasswordThenOpensTheMainScreen() {
        // With both fields empty, the account check answers first; once the account is filled, the
        // password check answers.
        login.findViewById(R.id.finish_login_btn).performClick();
        assertEquals(login.getString(R.string.account_is_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.input_login_accout_et, "demo");
        login.findViewById(R.id.finish_login_btn).performClick();
        assertEquals(login.getString(R.string.password_is_empty), ShadowToast.getTextOfLatestToast());
        // Neither empty-field case reached the server: no login request was recorded.
        assertTrue(SplashActivityTest.loginRequests().isEmpty());

        type(login, R.id.input_login_password_et, "demo12");
        login.findViewById(R.id.finish_login_btn).performClick();
        // demo12 is one character short of the accepted demo123. The refusal arrives as a toast
        // with the server's message, and no screen is started.
        ServiceHost.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.input_login_password_et, "demo123");
        login.findViewById(R.id.finish_login_btn).performClick();
        // peekNextStartedService reads the service intent without removing it. Its extras show an
        // https request URL and the login type the caller passed.
        Intent request = shadowOf(app).peekNextStartedService(); // over https, with the caller's login type
        assertTrue(request.getStringExtra("com.selvirel.activity.REQUEST_IP").startsWith("https://"));
        assertEquals("loginsubmit", request.getStringExtra("com.selvirel.activity.ARGUMENT_LOGIN_TYPE"));
        assertEquals(MAIN, next(login));
        // On success the login screen finishes, keeps the typed name, and stores an is_auth
        // cookie.
        assertTrue(login.isFinishing());
        assertEquals("demo", SessionStore.getInstance().getUserName());
        assertTrue(SessionStore.getInstance().getCookie("is_auth").length() > 0);
    }

    @Test
    public void serverDownLeavesTheLoginScreenWithoutItsSpinner() {
        // Stops the rule's HTTP server, so the requests in this test cannot reach it.
        server.server.stop();
        type(login, R.id.input_login_accout_et, "demo");
        type(login, R.id.input_login_password_et, "demo123");
        login.findViewById(R.id.finish_login_btn).performClick();
        // A failed attempt must still dismiss the progress dialog the click showed.
        ServiceHost.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The IP login must also close its dialog when the server is down.
        login.findViewById(R.id.ip_login_btn).performClick();
        ServiceHost.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        login.findViewById(R.id.orgin_login_view).performClick();
        // The organisation query reports its failure with a toast rather than a dialog.
        ServiceHost.await(() -> login.getString(R.string.query_org_selvirel_fail).equals(ShadowToast.getTextOfLatestToast()));
        // None of the three failures leaves the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void campusIpLoginKeepsTheOrganisationUserSignedIn() {
        // No fields are typed before the IP login, and it still opens the main screen.
        login.findViewById(R.id.ip_login_btn).performClick();
        assertEquals(MAIN, next(login));
        assertEquals("示范大学用户", SessionStore.getInstance().getUserName()); // what the later "logged in?" checks read
        // The IP path stores LOGIN_STATE_VALUE "0", while the WeChat path below expects "1".
        assertEquals("0", YHItools.getSharedString(login, "LOGIN_STATE_VALUE"));
        assertTrue(SessionStore.getInstance().getCookie("is_ipauth").length() > 0);
    }

    @Test
    public void organisationListOpensItsLoginScreenWhichSignsInAnOrgUser() {
        login.findViewById(R.id.orgin_login_view).performClick();
        // The organisation list arrives asynchronously, so the test waits for the popup.
        ServiceHost.await(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        LinearLayout rows = popup.getContentView().findViewById(R.id.content_layout);
        // Four organisation rows; the first is the one used below.
        assertEquals(4, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("示范大学", ((TextView) row.findViewById(R.id.org_name)).getText().toString());
        ImageView icon = row.findViewById(R.id.org_iv);
        // The icon loads in the background, so the wait ends only once a bitmap drawable is set.
        ServiceHost.await(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 32); // the server's 32 px icon

        row.performClick();
        // Choosing a row dismisses the popup and starts OrgLoginActivity. Building that activity
        // from the started intent means its extras supply the title, hints and logo checked below.
        assertFalse(popup.isShowing());
        OrgLoginActivity org = Robolectric.buildActivity(OrgLoginActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("示范大学登录", ((TextView) org.findViewById(R.id.top_center)).getText().toString());
        assertEquals("示范大学借阅证号", ((EditText) org.findViewById(R.id.input_login_accout_et)).getHint().toString());
        assertEquals("借阅证密码", ((EditText) org.findViewById(R.id.input_login_password_et)).getHint().toString());
        ServiceHost.await(() -> org.findViewById(R.id.logo_iv).getBackground() instanceof BitmapDrawable); // the banner

        type(org, R.id.input_login_accout_et, "demo");
        type(org, R.id.input_login_password_et, "wrong");
        org.findViewById(R.id.finish_login_btn).performClick();
        assertTrue(shadowOf(app).peekNextStartedService().getStringExtra("com.selvirel.activity.REQUEST_IP").startsWith("https://")); // not in plain text
        // A wrong password produces the organisation screen's failure toast.
        ServiceHost.await(() -> "对不起,登录失败,请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        type(org, R.id.input_login_password_et, "demo123");
        org.findViewById(R.id.finish_login_btn).performClick();
        assertEquals(MAIN, next(org));
        // isOrgUser marks the session as an organisation sign-in.
        assertTrue(SessionStore.getInstance().isOrgUser());
        assertEquals("demo", SessionStore.getInstance().getUserName());
    }

    @Test
    public void qqLoginKeepsTheUnionIdSoTheNextStartLogsInByQq() {
        login.findViewById(R.id.qq_login_view).performClick();
        assertEquals(MAIN, next(login));
        // ThirdPartyAuth keeps the union id, which is also stored as the user name. After that,
        // laterStart with QQ_LOGIN is expected to open MainActivity.
        String unionId = ThirdPartyAuth.getAuthId();
        assertTrue(unionId, unionId.matches("UID_[0-9A-F]{20}")); // as oauth2.0/me answered it
        assertEquals(unionId, SessionStore.getInstance().getUserName());
        assertEquals(MAIN, SplashActivityTest.laterStart("QQ_LOGIN"));
    }

    @Test
    public void weChatCodeWithTheRequestStateIsExchangedAndLogsInWithTheProfile() throws Exception {
        login.findViewById(R.id.wx_login_view).performClick();
        SendAuth.Resp resp = new SendAuth.Resp(); // as WeChat answers: code and state, no openid
        resp.code = "code-1";
        // A state other than AuthConfig.state is ignored: the entry screen finishes without
        // sending a login request.
        resp.state = "another state";
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        assertTrue(SplashActivityTest.loginRequests().isEmpty());

        resp.state = AuthConfig.state;
        resp.code = ""; // WeChat's errcode reply to the exchange
        WXEntryActivity refused = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        refused.onResp(resp);
        // With the right state but an empty code, the exchange fails. The screen finishes and
        // shows login_selvirel_fail, and still no login request is sent.
        ServiceHost.await(refused::isFinishing);
        assertEquals(app.getString(R.string.login_selvirel_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(SplashActivityTest.loginRequests().isEmpty());

        // A fresh WXEntryActivity gets the right state and a code, so the exchange succeeds, the
        // login goes through, and LOGIN_STATE_VALUE becomes "1".
        resp.code = "code-1";
        entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        assertEquals(MAIN, next(entry));
        assertEquals("1", YHItools.getSharedString(entry, "LOGIN_STATE_VALUE"));
        assertTrue(InformationActivityTest.profile().getString("nickname").matches("微信好友\\w{4}")); // from sns/userinfo
    }
}
