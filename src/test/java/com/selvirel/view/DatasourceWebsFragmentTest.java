/*
 * Opens the source tab of the main screen, which shows a loading dialog and sends the menu request
 * through a service. openTab() checks both and then waits for the reply. The menu items that are
 * pages become one web tab each. Each page loads its address through the test server with the
 * is_auth cookie, and its "Android" bridge hides and shows the tab bars or opens a lesson.
 * Rebuilding the view loads the menu again without doubling the tabs. Without a sign-in, the
 * refusal shows its reason and no tabs.
 */
package com.selvirel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.activity.LessonInfoActivity;
import com.selvirel.activity.MainActivity;
import com.selvirel.util.SessionStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DatasourceWebsFragmentTest {
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    /**
     * Shared helper. It taps the source tab and runs the pending transactions, so the fragment
     * exists and has sent its request. It checks that the loading dialog shows and that the menu
     * address was sent as the REQUEST_IP extra. Then it calls SignIn.settle() before returning.
     */
    static MainActivity openTab() {
        MainActivity main = HomeWebsFragmentTest.start();
        main.findViewById(R.id.tabbar_menu_source).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // loading
        assertEquals("https://calis.selvirel.com/?z=app&m=getmenu",
                shadowOf(main.getApplication()).peekNextStartedService().getStringExtra("com.selvirel.activity.REQUEST_IP"));
        SignIn.settle();
        return main;
    }

    @Test
    public void menuBuildsOneWebTabPerPageItemWithTheCookie() throws Exception {
        SignIn.password("demo", "demo123");
        MainActivity main = openTab();
        TabLayout tabs = main.findViewById(R.id.fragment_datasource_navbar_menu);
        ViewPager pager = main.findViewById(R.id.fragment_datasource_contentview);

        // After openTab() the reply has been handled, so the loading dialog is closed.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, tabs.getTabCount()); // the third menu item is no page (type 1)
        assertEquals("日常口语", tabs.getTabAt(0).getText().toString());
        assertEquals("旅行英语", tabs.getTabAt(1).getText().toString());
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick(); // a tap on the second tab
        assertEquals(1, pager.getCurrentItem());
        // instantiateItem gives the fragment of page 1, so its arguments and view can be checked.
        YHWebviewFragment page = (YHWebviewFragment) pager.getAdapter().instantiateItem(pager, 1);
        // The argument keeps the https app address. The next check shows the WebView loading the
        // same host path behind the test server base instead.
        assertEquals("https://calis.selvirel.com/?z=app&m=menu&pkg=P2", page.getArguments().getString("URLKEY"));
        WebView web = page.getView().findViewById(R.id.fragment_datasource_webs_webview);
        assertEquals(server.base() + "/calis.selvirel.com/?z=app&m=menu&pkg=P2", shadowOf(web).getLastLoadedUrl());
        assertEquals("is_auth=" + SessionStore.getInstance().getCookie("is_auth"),
                CookieManager.getInstance().getCookie(shadowOf(web).getLastLoadedUrl()));
        // The served page calls back through the bridge, which shows it is the menu page with
        // lesson links.
        assertTrue(HomeWebsFragmentTest.page(web).contains("Android.pushToLessonView('"));
    }

    @Test
    public void aRecreatedViewLoadsTheMenuAgainWithoutDoubling() {
        SignIn.password("demo", "demo123");
        MainActivity main = openTab();
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.main_layout_fragment);
        // Detaching destroys the fragment's view and attaching builds it again, which requests the
        // menu again. After settling there are still two tabs, so tabs from the first load are not
        // kept alongside the new ones.
        main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        SignIn.settle();
        TabLayout tabs = tab.getView().findViewById(R.id.fragment_datasource_navbar_menu);
        assertEquals(2, tabs.getTabCount());
        assertEquals("旅行英语", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void pageCallsReachTheMainScreen() {
        SignIn.password("demo", "demo123");
        MainActivity main = openTab();
        ViewPager pager = main.findViewById(R.id.fragment_datasource_contentview);
        // Page 0's fragment and its WebView, whose bridge the calls below use.
        WebView web = ((YHWebviewFragment) pager.getAdapter().instantiateItem(pager, 0)).getView()
                .findViewById(R.id.fragment_datasource_webs_webview);
        YHWebviewFragment.YHJsBridge android = (YHWebviewFragment.YHJsBridge) shadowOf(web).getJavascriptInterface("Android");
        View tabs = main.findViewById(R.id.fragment_datasource_navbar_menu);

        // The lesson-list call hides both the main tab bar and the source tab menu, and
        // backToHomeView shows both again.
        android.pushToLessonListView("");
        assertEquals(View.GONE, main.mainTabbarView.getVisibility());
        assertEquals(View.GONE, tabs.getVisibility());
        android.backToHomeView("");
        assertEquals(View.VISIBLE, main.mainTabbarView.getVisibility());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        android.pushToLessonView("L5");
        Intent lesson = shadowOf(main).getNextStartedActivity();
        assertEquals(LessonInfoActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("L5", lesson.getStringExtra("LESSONID"));
    }

    @Test
    public void aRefusedMenuShowsItsReason() {
        MainActivity main = openTab(); // not signed in
        // The refusal's reason, "请先登录" ("please log in first"), is shown as a toast, and the menu
        // stays without tabs.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((TabLayout) main.findViewById(R.id.fragment_datasource_navbar_menu)).getTabCount());
    }
}
