/*
 * Robolectric tests that start MainActivity against the local server of the SignIn.Server rule and
 * check the home WebView. They check the address and cookie it loads, the greeting the server
 * renders for that cookie, the error view, the JavaScript bridge and alert handling, the handling
 * of scanned course addresses, and how the two circle image views draw. start() and page() are
 * public static because MeFragmentTest reuses them to launch the activity and to read the served
 * page. Every test that needs a session calls a SignIn login method before the activity is built,
 * so the session exists when the page is first loaded.
 */
package com.selvirel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.SignIn;
import com.selvirel.activity.LessonInfoActivity;
import com.selvirel.activity.LessonListActivity;
import com.selvirel.activity.MainActivity;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SessionStore;
import com.selvirel.view.widget.CircleImageView;
import com.selvirel.view.widget.LoginCircleImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeWebsFragmentTest {
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    /**
     * Builds MainActivity through create, start and resume, then calls SignIn.settle before
     * returning, so callers read state only after what setup started has been settled.
     */
    public static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignIn.settle();
        return main;
    }

    /** The page the WebView was given, fetched with the cookie the WebView holds for it. */
    public static String page(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        URLConnection connection = new URL(url).openConnection();
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void homePageCarriesTheLoginCookieAndTheHeaderShowsTheUser() throws Exception {
        SignIn.password("demo", "demo123");
        MainActivity main = start();
        WebView web = main.findViewById(R.id.fragment_home_webs_webview);

        // The expected address puts the app's host after server.base() as a first path segment.
        // The next test shows the plain https address once the selvirel.server property is
        // cleared.
        assertEquals(server.base() + "/lessons.service.example/?z=app&m=home", shadowOf(web).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie(shadowOf(web).getLastLoadedUrl());
        // An exact match means the WebView holds only the one is_auth cookie for that URL, with
        // the value the session store keeps.
        assertEquals("is_auth=" + SessionStore.getInstance().getCookie("is_auth"), cookie);
        assertTrue(page(web).contains("你好，Demo"));
        assertEquals("demo", ((TextView) main.findViewById(R.id.nav_home_nameBel)).getText().toString());
        // The login also stores the user's avatar path in preferences under
        // selvirel_user_head_path.
        assertEquals("http://app.service.example/avatar/1.png", AppUtils.getPrefString(main, "selvirel_user_head_path"));
    }

    @Test
    public void thePageAndItsCookieGoOverHttps() {
        SignIn.password("demo", "demo123");
        System.clearProperty("selvirel.server"); // the app's own host, as written
        WebView web = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.fragment_home_webs_webview);
        // The page is not fetched here, since nothing listens on the app's own host. The check is
        // only that the loaded URL and the cookie stored for it both use the https scheme.
        assertEquals("https://lessons.service.example/?z=app&m=home", shadowOf(web).getLastLoadedUrl());
        assertEquals("is_auth=" + SessionStore.getInstance().getCookie("is_auth"),
                CookieManager.getInstance().getCookie(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void afterAnIpLoginThePageCarriesTheIpCookie() throws Exception {
        SignIn.ip();
        WebView web = start().findViewById(R.id.fragment_home_webs_webview);
        // An IP login leaves a cookie named is_ipauth instead of is_auth, and the server greets
        // the institution user.
        assertTrue(CookieManager.getInstance().getCookie(shadowOf(web).getLastLoadedUrl()).startsWith("is_ipauth="));
        assertTrue(page(web).contains("你好，示范大学用户"));
    }

    @Test
    public void noNetworkClosesTheApp() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the activity shows the toast on start-up and finishes.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = start();
        assertEquals("请联网后使用", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void anHttpErrorOfThePageShowsTheErrorView() {
        SignIn.password("demo", "demo123");
        MainActivity main = start();
        WebView web = main.findViewById(R.id.fragment_home_webs_webview);
        // No real load happens under Robolectric, so the WebView client's error callback is called
        // directly with a main-frame GET for the loaded URL and a 502 response.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(shadowOf(web).getLastLoadedUrl()),
                new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", Map.of(), null));

        // The toast text ends with the response status code, here 502.
        assertEquals("连接错误502", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_home_webs_errorview).getVisibility());
        assertEquals("服务器错误!", ((TextView) main.findViewById(R.id.fragment_home_webs_errorview_textview)).getText().toString());
    }

    @Test
    public void pageCallsHideAndShowTheBarsOpenALessonAndShowOneAlert() {
        SignIn.password("demo", "demo123");
        MainActivity main = start();
        WebView web = main.findViewById(R.id.fragment_home_webs_webview);
        // The bridge registered under the script name Android is cast to its class, so the test
        // calls its methods the way page script would.
        HomeWebsFragment.HomeJsBridge android = (HomeWebsFragment.HomeJsBridge) shadowOf(web).getJavascriptInterface("Android");
        View nav = main.findViewById(R.id.nav_home_view);

        assertTrue(android.is());
        // The steps depend on their order. Opening the lesson list hides both the tab bar and the
        // nav bar, going back home shows both again, and opening the listen view hides the tab bar
        // once more; an empty argument is accepted.
        android.pushToLessonListView("P1");
        assertEquals(View.GONE, main.mainTabbarView.getVisibility());
        assertEquals(View.GONE, nav.getVisibility());
        android.backToHomeView("");
        assertEquals(View.VISIBLE, main.mainTabbarView.getVisibility());
        assertEquals(View.VISIBLE, nav.getVisibility());
        android.pushToListenView("");
        assertEquals(View.GONE, main.mainTabbarView.getVisibility());

        // Opening a lesson starts LessonInfoActivity with the lesson id in the LESSONID extra.
        android.pushToLessonView("L3");
        Intent lesson = shadowOf(main).getNextStartedActivity();
        assertEquals(LessonInfoActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("L3", lesson.getStringExtra("LESSONID"));

        // The reset ensures getLatestAlertDialog returns the dialog raised by this onJsAlert call
        // and not one left from earlier.
        ShadowAlertDialog.reset();
        boolean[] confirmed = new boolean[1];
        // The lambda is the JsResult's receiver and runs when the result completes, so
        // confirmed[0] shows that the chrome client finished the alert itself.
        boolean handled = shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(), "已收藏",
                new JsResult(result -> confirmed[0] = true));
        assertTrue(handled && confirmed[0]);  // the WebView shows no alert of its own
        assertEquals("已收藏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aScannedCourseAddressOpensItsLessonList() {
        SignIn.password("demo", "demo123");
        MainActivity main = start();
        // Drains the intent started during start-up, so that the checks below see only what the
        // scan results start.
        shadowOf(main).getNextStartedActivity();
        // The scanner result arrives in the "result" extra. The address carries selvirel=C1 before
        // coursename, and these become the COURSE_ID and COURSE_NAME extras of the list screen.
        shadowOf(main).callOnActivityResult(0, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://www.app.example/course?x=1&selvirel=C1&coursename=日常口语"));
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(LessonListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("C1", list.getStringExtra("COURSE_ID"));
        assertEquals("日常口语", list.getStringExtra("COURSE_NAME"));

        // An address on another host gives only the toast and starts nothing.
        shadowOf(main).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("result", "http://elsewhere.example/"));
        assertEquals("请扫描官网地址", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowToast.reset(); // the course name before the id: no course address either
        shadowOf(main).callOnActivityResult(0, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://www.app.example/course?coursename=日常口语&selvirel=C1"));
        assertEquals("请扫描官网地址", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The colour at the centre of a 100 px image view as it draws itself. */
    private static int centre(ImageView view) {
        int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 100, 100);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(50, 50);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circleImagesDrawASizelessShapeAndAnImageGivenByUri() {
        Context context = RuntimeEnvironment.getApplication();
        ImageView[][] pairs = {{new CircleImageView(context, null), new CircleImageView(context, null)},
                {new LoginCircleImageView(context, null), new LoginCircleImageView(context, null)}};
        for (ImageView[] pair : pairs) {
            GradientDrawable shape = new GradientDrawable(); // no intrinsic size
            shape.setColor(Color.GREEN);
            pair[0].setImageDrawable(shape);
            assertEquals(Color.GREEN, centre(pair[0]));
            // The URI names the drawable by its numeric resource id under the app package.
            pair[0].setImageURI(Uri.parse("android.resource://com.selvirel/" + R.drawable.default_head));
            pair[1].setImageResource(R.drawable.default_head);
            assertEquals(centre(pair[1]), centre(pair[0]));
        }
    }

    /**
     * Builds a minimal request for a URL: main frame, GET, not a redirect, no gesture and no
     * headers. It exists only to pass to the client's error callback.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
