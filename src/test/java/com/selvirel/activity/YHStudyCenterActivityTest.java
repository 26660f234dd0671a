/*
 * Opens the study center screen after signing in and checks that its WebView loads the learning
 * page through the test server. The test then drives the page's "Android" JavaScript bridge: a
 * lesson-list call hides the study navigation bar, going back shows it again, and a lesson call
 * starts LessonInfoActivity with the lesson id. The second test removes the stored login state and
 * the server property. It then expects the page to load from its https address with only the
 * is_auth cookie set for it.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.selvirel.R;
import com.selvirel.SignIn;
import com.selvirel.util.SessionStore;
import com.selvirel.view.HomeWebsFragmentTest;
import com.selvirel.view.YHWebviewFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YHStudyCenterActivityTest {
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    @Test
    public void learningPageWithTheCookieAndItsBridge() throws Exception {
        // Signs in first, so the session holds the is_auth cookie the page needs.
        SignIn.password("demo", "demo123");
        YHStudyCenterActivity study = Robolectric.buildActivity(YHStudyCenterActivity.class).setup().get();
        WebView web = study.findViewById(R.id.fragment_datasource_webs_webview);
        // While the rule's server property is set, the app host and path come after the server
        // base instead of an https scheme.
        assertEquals(server.base() + "/school.example/?z=app&m=learning", shadowOf(web).getLastLoadedUrl());
        // The page text carries the signed-in user's name, which shows the server took the request
        // as that user.
        assertTrue(HomeWebsFragmentTest.page(web).contains("Demo 的学习"));

        // Calls the bridge object directly, the way the page's script would through the name
        // "Android".
        YHWebviewFragment.YHJsBridge android = (YHWebviewFragment.YHJsBridge) shadowOf(web).getJavascriptInterface("Android");
        android.pushToLessonListView("");
        assertEquals(View.GONE, study.findViewById(R.id.nav_study_center_view).getVisibility());
        android.backToHomeView("");
        assertEquals(View.VISIBLE, study.findViewById(R.id.nav_study_center_view).getVisibility());
        // The lesson id passed to the bridge comes back as the LESSONID extra of the started
        // activity.
        android.pushToLessonView("L2");
        Intent lesson = shadowOf(study).getNextStartedActivity();
        assertEquals(LessonInfoActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("L2", lesson.getStringExtra("LESSONID"));
    }

    @Test
    public void withoutALoginStateThePageCarriesTheAuthCookieOverHttps() {
        SignIn.password("demo", "demo123");
        // commit() writes at once, so the activity built below already finds no login state in the
        // selvirel_userinfo preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("selvirel_userinfo", 0).edit().remove("LOGIN_STATE_VALUE").commit();
        System.clearProperty("selvirel.server"); // the app's own host, as written: over https
        WebView web = Robolectric.buildActivity(YHStudyCenterActivity.class).setup().get().findViewById(R.id.fragment_datasource_webs_webview);
        // Without the property the address keeps its https scheme and the app host as written.
        assertEquals("https://school.example/?z=app&m=learning", shadowOf(web).getLastLoadedUrl());
        // The cookie manager must hold exactly one pair for the page, is_auth with the session's
        // value.
        assertEquals("is_auth=" + SessionStore.getInstance().getCookie("is_auth"),
                CookieManager.getInstance().getCookie(shadowOf(web).getLastLoadedUrl()));
    }
}
