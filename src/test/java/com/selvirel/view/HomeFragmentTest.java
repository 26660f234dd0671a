/*
 * Signs in through ServiceLauncher.startLogin, as the login screen does, saves the user name and
 * builds MainActivity. Each test then adds a HomeFragment with open(). The tests check the course
 * grid (the packages plus a "more" item), the user name, the avatar bitmap and its saved address,
 * and the banner data written to the log. The data and avatar saved by a first fragment must still
 * show when the device is offline or the server is down. A failed main-data request must close the
 * blocking dialog. A scanned address with the course name before the selvirel parameter must be
 * refused.
 */
package com.selvirel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.activity.MainActivity;
import com.selvirel.entity.ExtensiveItem;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SessionStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * The avatar address the fragment must save under the selvirel_user_head_path preference.
     */
    private static final String HEAD = "http://da.selvirel.com/avatar/1.png";
    @Rule
    public final SignIn.Server server = new SignIn.Server();
    private MainActivity activity;

    @Before
    public void setUp() {
        boolean[] done = {false}; // signs in as the login screen does: the session cookie, then the name
        ServiceLauncher.startLogin(RuntimeEnvironment.getApplication(), "http://app.service.example/?z=app&m=login",
                "demo", "demo123", "loginsubmit", new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        done[0] = true;
                    }
                });
        // Waits for the login reply, so the is_auth cookie is stored before the activity sends
        // requests; the result code is not checked.
        ServiceHost.await(() -> done[0]);
        SessionStore.getInstance().saveUserName("demo");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Each call adds another HomeFragment to the same container. Tests that call it twice use the
     * later fragment's view.
     */
    private HomeFragment open() {
        HomeFragment fragment = new HomeFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_layout_fragment, fragment).commitNow();
        return fragment;
    }

    /**
     * Only a bitmap drawable 32 pixels wide counts as the loaded avatar; any other drawable, or
     * none, does not.
     */
    private static boolean shows32PxImage(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 32;
    }

    @Test
    public void loadsHomeDataAvatarAndBanner() {
        // Clears earlier log lines, so only this fragment's banner log can satisfy the wait.
        ShadowLog.clear();
        HomeFragment fragment = open();
        GridView grid = fragment.getView().findViewById(R.id.spreak_course_gv);
        ImageView avatar = fragment.getView().findViewById(R.id.nav_home_headerIv);
        // The grid adapter, the avatar and the banner log line arrive separately, so the wait
        // covers all three.
        ServiceHost.await(() -> grid.getAdapter() != null && shows32PxImage(avatar)
                && ShadowLog.getLogsForTag("HomeFragment").stream().anyMatch(l -> l.msg.startsWith("bannerdata:")));

        ListAdapter courses = grid.getAdapter();
        assertEquals(3, courses.getCount()); // the two packages of main.xml, then "more"
        assertEquals("Everyday English", ((ExtensiveItem) courses.getItem(0)).getTitle());
        assertEquals(activity.getString(R.string.more), ((ExtensiveItem) courses.getItem(2)).getTitle());
        assertEquals("demo", ((TextView) fragment.getView().findViewById(R.id.nav_home_nameBel)).getText().toString());
        assertEquals(HEAD, AppUtils.getPrefString(activity, "selvirel_user_head_path"));
        // The banner reply is logged whole and must start with a success flag and include a
        // package title.
        assertTrue(ShadowLog.getLogsForTag("HomeFragment").stream()
                .anyMatch(l -> l.msg.startsWith("bannerdata:{\"success\":true") && l.msg.contains("Everyday English")));
    }

    @Test
    public void offlineTheSavedCoursesShow() {
        HomeFragment first = open();
        GridView saved = first.getView().findViewById(R.id.spreak_course_gv);
        // The first fragment's load saves main.xml, which the offline fragment below reads.
        ServiceHost.await(() -> saved.getAdapter() != null); // main.xml saved

        // A null active network makes the device appear offline. The second fragment's grid must
        // hold the saved three items at once, without any wait.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GridView grid = open().getView().findViewById(R.id.spreak_course_gv);
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void aFailedMainDataRequestUnblocksThePage() {
        // Stopped before open(), so the main-data request fails while the blocking dialog shows.
        server.server.stop();
        open();
        Dialog blocking = ShadowDialog.getLatestDialog();
        assertTrue(blocking.isShowing());
        ServiceHost.await(() -> !blocking.isShowing());
    }

    @Test
    public void aScannedAddressWithTheCourseNameFirstIsNoCourseAddress() {
        HomeFragment fragment = open();
        shadowOf(activity).getNextStartedActivity(); // the permission request
        // Hands the fragment a scanner result as if returned with request code 0. Because
        // coursename comes before the selvirel parameter, the address is refused with a toast and
        // no activity is started.
        fragment.onActivityResult(0, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://www.app.example/course?x=1&coursename=日常口语&selvirel=C1"));
        assertEquals("请扫描官网地址", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showsTheSavedAvatarWhenTheServerIsDown() {
        HomeFragment first = open();
        ServiceHost.await(() -> shows32PxImage(first.getView().findViewById(R.id.nav_home_headerIv)));
        // Stopped only after the first fragment has shown the avatar, so the second fragment must
        // show the same 32-pixel avatar without the server.
        server.server.stop();

        HomeFragment again = open();
        ImageView avatar = again.getView().findViewById(R.id.nav_home_headerIv);
        ServiceHost.await(() -> shows32PxImage(avatar));
    }
}
