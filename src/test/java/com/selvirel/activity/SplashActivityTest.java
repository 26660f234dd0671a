/*
 * Robolectric tests of the app's start. The launcher intent resolves to the splash. On a first
 * start, the splash shows a privacy dialog, whose links open the terms and privacy pages, and then
 * a guide that leads to the login screen. On later starts, it sends one login request to the
 * service and opens the main or login screen from the answer. The route is chosen from stored
 * state: a third-party union id first, then an organisation account, then a plain account. The
 * tests also fix the timing: nothing opens before consent or after a refusal, and a login pending
 * for six seconds, or answered after that, ends on the login screen. Static helpers are shared
 * with the other activity tests.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.service.SelviRelService;
import com.selvirel.third.ThirdPartyAuth;
import com.selvirel.util.SessionStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Prefix of the login service actions. loginRequests strips it, so tests compare short names
     * such as LOGIN or ORG_LOGIN.
     */
    static final String ACTION = "com.selvirel.activity.LoginActivity.REQUEST_ACTION_";
    /**
     * The application is already created when the test starts, so its startup work can be checked
     * before any activity exists.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    /** The manifest's launcher activity, started as the launcher starts it. */
    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving through the package manager checks that the manifest's launcher entry really
        // is the splash.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** The login actions the started service intents carry (those not yet handed to the service). */
    static List<String> loginRequests() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Only actions containing LOGIN count, so any other service start, such as a file
            // request, is ignored.
            if (intent.getAction() != null && intent.getAction().contains("LOGIN")) {
                actions.add(intent.getAction().replace(ACTION, ""));
            }
        }
        return actions;
    }

    /** A later start: the service answers while the clock runs, until the splash opens the next screen. */
    static String laterStart(String expectedRoute) {
        // Sets the login-once flag to false and accepts privacy, the state the test's second
        // launch reaches, so no dialog or guide comes up.
        SessionStore.getInstance().setLoginOnce(false);
        SessionStore.getInstance().setPrivacyAccepted(true);
        Activity splash = launch();
        // Exactly one login request, of the expected kind, must go out on launch.
        assertEquals(List.of(expectedRoute), loginRequests());
        ServiceHost.await(() -> {
            // Each poll moves the paused main looper 20 ms forward, so the splash's timers and the
            // service's posted answer can run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return splash.isFinishing();
        });
        // Returns the class name of the screen the splash started, for callers to compare.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Depth-first search for the first view of the type whose text equals text, or the first of
     * that type when text is null. Giving a text assumes the type is a TextView.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(String.valueOf(((TextView) root).getText())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Children are searched in order, and the first hit anywhere below is returned.
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Checks that the intent targets the page's screen, starts it, and reads what its WebView was
     * given by opening that URL directly, because the shadow only records the URL.
     */
    private String page(Class<? extends Activity> type, Intent intent, int webViewId) throws Exception {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        String url = shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void firstStartShowsThePrivacyDialogAndTheGuideThenTheLoginScreen() throws Exception {
        // Startup of the application alone has started the service and initialised ImageLoader.
        assertEquals(SelviRelService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ImageLoader.getInstance().isInited());

        Activity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
        // The tips text carries clickable spans: the first opens the terms page and the second the
        // privacy page.
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class);
        links[0].onClick(tips);
        assertTrue(page(TermsActivity.class, shadowOf(splash).getNextStartedActivity(), R.id.web_view_container_terms).contains("用户协议"));
        links[1].onClick(tips);
        assertTrue(page(PrivacyPolicyActivity.class, shadowOf(splash).getNextStartedActivity(), R.id.web_view_container_privacy).contains("隐私政策"));
        dialog.findViewById(R.id.btn_enter).performClick();
        assertFalse(dialog.isShowing());
        // Accepting on a first start sends no login request.
        assertTrue(loginRequests().isEmpty()); // the guide logs in with nothing

        ViewPager guide = (ViewPager) ((ViewFlipper) splash.findViewById(R.id.viewflipper_login)).getChildAt(0);
        // Jumps to the guide's last page, and the idle lets the pager build that page so its
        // button can be found.
        guide.setCurrentItem(guide.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The start button on the last guide page opens the login screen and finishes the splash.
        find(guide, Button.class, "立即体验").performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity again = launch(); // guide done, dialog accepted: the splash, no stored account to log in with
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Three seconds of splash time with no stored account lead to the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingThePrivacyDialogClosesTheAppAndAsksAgain() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_exit).performClick();
        // Refusing leaves privacy unaccepted, so the next launch builds a new dialog and shows it.
        assertFalse(SessionStore.getInstance().isPrivacyAccepted());
        launch();
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storedQqIdLogsInByQqBeforeAnyAccount() {
        // A union id, an account and the organisation mark are all stored, and the wrong password
        // shows that the union id route is taken before any account.
        ThirdPartyAuth.setUnionId("UID_SPLASH");
        SessionStore.getInstance().saveUserName("demo");
        SessionStore.getInstance().savePassword("wrong");
        SessionStore.getInstance().markOrgUser();
        assertEquals(MainActivity.class.getName(), laterStart("QQ_LOGIN"));
    }

    @Test
    public void orgUserLogsInWithTheLibraryCard() {
        SessionStore.getInstance().saveUserName("demo");
        SessionStore.getInstance().savePassword("demo123");
        SessionStore.getInstance().markOrgUser();
        assertEquals(MainActivity.class.getName(), laterStart("ORG_LOGIN"));
        // A successful organisation login leaves a non-empty is_auth cookie.
        assertTrue(SessionStore.getInstance().getCookie("is_auth").length() > 0);

        SessionStore.getInstance().savePassword("wrong");
        // With a wrong password, the same organisation route fails and the splash falls back to
        // the login screen.
        assertEquals(LoginActivity.class.getName(), laterStart("ORG_LOGIN"));
    }

    @Test
    public void storedAccountLogsInWithItsPasswordElseTheLoginScreen() {
        SessionStore.getInstance().saveUserName("demo");
        SessionStore.getInstance().savePassword("demo123");
        assertEquals(MainActivity.class.getName(), laterStart("LOGIN"));

        SessionStore.getInstance().savePassword("wrong");
        assertEquals(LoginActivity.class.getName(), laterStart("LOGIN"));
        // The server's refusal text reaches the user as a toast.
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());

        // With no server, the login fails but the splash still moves on to the login screen.
        server.server.stop();
        assertEquals(LoginActivity.class.getName(), laterStart("LOGIN"));
    }

    @Test
    public void theSplashOpensNothingBeforeConsentNorAfterARefusal() {
        SessionStore.getInstance().saveUserName("demo");
        SessionStore.getInstance().savePassword("demo123");
        SessionStore.getInstance().setLoginOnce(false);
        Activity splash = launch(); // the privacy dialog over the splash
        // The login has answered, yet seven seconds with the dialog unanswered open nothing.
        SignIn.settle(); // the login has answered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Accepting then opens the main screen at once, from the answer already received.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Clearing acceptance brings the dialog back for the refusal case.
        SessionStore.getInstance().setPrivacyAccepted(false);
        Activity refused = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        SignIn.settle();
        // After a refusal, neither the login answer nor the splash time opens a screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    @Test
    public void anOrgLoginAnsweredAfterTheTimeoutOpensNothingMore() {
        SessionStore.getInstance().saveUserName("demo");
        SessionStore.getInstance().savePassword("demo123");
        SessionStore.getInstance().markOrgUser();
        SessionStore.getInstance().setLoginOnce(false);
        SessionStore.getInstance().setPrivacyAccepted(true);
        Activity splash = launch();
        // Six seconds pass before SignIn.settle lets the service answer, so the timeout has
        // already chosen the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // before the service answers
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        SignIn.settle();
        // The late, successful answer must not start a second screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void loginStillPendingAfterSixSecondsGoesToTheLoginScreen() {
        SessionStore.getInstance().saveUserName("demo");
        SessionStore.getInstance().savePassword("demo123");
        SessionStore.getInstance().setLoginOnce(false);
        SessionStore.getInstance().setPrivacyAccepted(true);
        Activity splash = launch(); // the service never answers
        // At three seconds the splash time is over, but the screen waits for the login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(splash.isFinishing()); // the splash has ended but the login has not
        // At six seconds in total it stops waiting and opens the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
