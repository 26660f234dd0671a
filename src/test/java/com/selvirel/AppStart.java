/*
 * Runs the app under Robolectric against a local test server and prints each screen's texts as a
 * user would see them. The single test routes requests to the server through the selvirel.server
 * property and launches the launcher activity twice. It moves between screens with open, which
 * starts whatever activity the previous screen requested. start builds each activity, waits a
 * second for its requests, then prints it and any new dialog; collect, click and find walk view
 * trees depth first.
 */
package com.selvirel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The start command (README): starts the stand-in server and the app from its launcher under
 * Robolectric, and prints what each screen shows as a user goes through them: the first start
 * (privacy dialog, guide, login screen, log in as demo, main screen), then a later start (splash,
 * auto-login, main screen). Run on its own: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() {
        // Port 0 lets the server pick any free port, which port() then reports.
        StandInServer server = StandInServer.start(0);
        // ServerSetting.route reads this property, so every app request goes to the local server.
        System.setProperty("selvirel.server", "http://127.0.0.1:" + server.port());
        ServiceHost.reset();
        try {
            System.out.println("stand-in server on http://127.0.0.1:" + server.port());
            Activity splash = launch("first start");
            // On a first start, the privacy dialog is the latest dialog shown.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick(); // the privacy dialog accepted
            ViewPager guide = find(splash.getWindow().getDecorView(), ViewPager.class);
            // Page 0 is already current. Each later page is selected without animation, and the
            // main looper is then run so the page is laid out before it is printed, numbered from
            // 1.
            for (int page = 1; page < guide.getAdapter().getCount(); page++) {
                guide.setCurrentItem(page, false);
                shadowOf(Looper.getMainLooper()).idle();
                show("guide page " + (page + 1), guide);
            }
            // Clicks the guide's last-page button by its text; open then starts the activity the
            // splash screen requested next.
            click(guide, "立即体验");
            Activity login = open(splash);
            ((EditText) login.findViewById(R.id.input_login_accout_et)).setText("demo");
            ((EditText) login.findViewById(R.id.input_login_password_et)).setText("demo123");
            show("login screen, filled in", login.getWindow().getDecorView());
            login.findViewById(R.id.finish_login_btn).performClick();
            // The condition passed to ServiceHost.await becomes true once the login screen has
            // requested its next activity.
            ServiceHost.await(() -> shadowOf(login).peekNextStartedActivity() != null);
            open(login);

            Activity later = launch("later start");
            // Idles the main looper in 20 ms steps so delayed work runs, until the splash screen
            // finishes itself.
            ServiceHost.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return later.isFinishing();
            });
            System.out.println("(auto-login done)");
            open(later);
        } finally {
            server.stop();
            // Cleared so that later tests in the same JVM are not routed to a stopped server.
            System.clearProperty("selvirel.server");
        }
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    private Activity launch(String what) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Uses the first matching activity; the test fails with an exception if none is declared.
        main.setClassName(app, found.get(0).activityInfo.name);
        System.out.println("\n#### " + what + ": " + main.getComponent().getShortClassName());
        return start(main);
    }

    /** Starts the screen the given one opened, and shows it. */
    private Activity open(Activity from) {
        // getNextStartedActivity also removes the intent from the queue, so each call moves one
        // screen on.
        return start(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Remembered so that only a dialog opened by this activity is printed.
            Dialog before = ShadowDialog.getLatestDialog();
            // setup runs create, start and resume, and makes the activity visible.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            long end = System.currentTimeMillis() + 1000; // the screen's own requests answered
            // Waits one second of wall-clock time per screen rather than for any specific reply.
            ServiceHost.await(() -> System.currentTimeMillis() > end);
            show(type.getSimpleName(), activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != before && dialog.isShowing()) {
                show("dialog over " + type.getSimpleName(), dialog.getWindow().getDecorView());
            }
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** One short block: the texts (and empty fields' hints) of the view tree, in order. */
    private static void show(String title, View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + title + "\n   " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        // ViewPager lays its pages side by side, so only the page whose left edge equals the
        // pager's scroll offset is on screen. With 1080 px pages, page 2 sits at left 2160 and is
        // printed when scrollX is 2160.
        if (view.getVisibility() != View.VISIBLE
                || view.getParent() instanceof ViewPager && view.getLeft() != ((ViewPager) view.getParent()).getScrollX()) {
            return; // hidden, or a page beside the one shown
        }
        if (view instanceof WebView) {
            texts.add("web page " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Inputs with the password variation bit set print as ******.
            boolean password = (text.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            // An empty field shows its hint in brackets; a field with neither text nor hint adds
            // nothing.
            String shown = text.getText().length() > 0 ? (password ? "******" : text.getText().toString())
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                // Buttons appear in angle brackets, and line breaks become spaces to keep the
                // block on one line.
                texts.add(view instanceof Button ? "<" + shown + ">" : shown.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void click(View root, String text) {
        // Does not stop at the first match: every view with exactly this text is clicked, whether
        // visible or not.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private static <T> T find(View root, Class<T> type) {
        // Searches in pre-order, depth first: the root itself, then its children in order. Returns
        // null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
