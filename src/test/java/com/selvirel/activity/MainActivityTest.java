/*
 * Robolectric tests of the main screen, each run with the SignIn.Server rule: its tabs, its update
 * alert, its storage permission request, and the back-key exit dialog. start builds MainActivity
 * through setup and then calls SignIn.settle, which the tests also call after actions that send
 * requests. The tab tests check that switching tabs hides and shows the same fragment instances,
 * including after recreate. The update test compares the server's version with the package
 * versionCode.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.selvirel.R;
import com.selvirel.SignIn;
import com.selvirel.util.itools.YHItools;
import com.selvirel.view.DatasourceWebsFragment;
import com.selvirel.view.HomeWebsFragment;
import com.selvirel.view.MeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // settle runs after setup so that what creation sets off is in place before the caller's
        // assertions.
        SignIn.settle();
        return main;
    }

    @Test
    public void tabsKeepTheirFragmentsAndTheMeDotFollowsTheInstitutionQuery() {
        // Signs in first, so the tab checks run for a password user.
        SignIn.password("demo", "demo123");
        MainActivity main = start();
        main.findViewById(R.id.tabbar_menu_source).performClick();
        main.findViewById(R.id.tabbar_menu_me).performClick();
        SignIn.settle();
        // The fragments after each tab has been opened once; the source fragment is kept to
        // compare by identity.
        List<Fragment> tabs = main.getSupportFragmentManager().getFragments();
        main.findViewById(R.id.tabbar_menu_home).performClick();
        main.findViewById(R.id.tabbar_menu_source).performClick();
        // executePendingTransactions applies the tab switches before the fragment list is read
        // again.
        main.getSupportFragmentManager().executePendingTransactions();

        List<Fragment> again = main.getSupportFragmentManager().getFragments();
        assertTrue(again.get(0) instanceof HomeWebsFragment);
        assertTrue(again.get(1) instanceof DatasourceWebsFragment);
        assertTrue(again.get(2) instanceof MeFragment);
        // Returning to a tab reuses its existing fragment rather than creating a new one.
        assertSame(tabs.get(1), again.get(1));
        // Only the selected tab's fragment is visible.
        assertTrue(again.get(0).isHidden() && !again.get(1).isHidden() && again.get(2).isHidden());
        assertTrue(main.findViewById(R.id.tabbar_menu_source).isSelected());
        // the stand-in binds no one, and 127.0.0.1 lies in an institution's network: not bound
        assertEquals("示范大学", YHItools.getSharedString(main, "myIpOrgName"));
        // The red dot on the Me tab is the visible result of that institution query.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabbar_menu_me_red_icon).getVisibility());
    }

    @Test
    public void aRecreatedMainScreenTakesBackItsTabsInsteadOfAddingNewOnes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.tabbar_menu_me).performClick();
        SignIn.settle();
        MainActivity main = controller.recreate().get(); // e.g. a rotation
        main.findViewById(R.id.tabbar_menu_me).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> tabs = new ArrayList<>(main.getSupportFragmentManager().getFragments());
        // Only Home and Me fragments are counted. Exactly one of each remains, so recreating the
        // screen did not add copies.
        tabs.removeIf(f -> !(f instanceof HomeWebsFragment || f instanceof MeFragment));
        assertEquals(2, tabs.size());
        assertTrue(tabs.get(0).isHidden() && !tabs.get(1).isHidden());
        SignIn.settle();
    }

    @Test
    public void updateAlertOnlyWhenTheServerHasANewerVersion() throws Exception {
        start();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert names 1.1, the version the server offers.
        assertTrue(shadowOf(alert).getMessage().toString().contains("1.1"));

        ShadowAlertDialog.reset();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void asksForStorageAndBackAsksBeforeExiting() {
        MainActivity main = start();
        // On start the screen asks with request code 1, and WRITE_EXTERNAL_STORAGE is among the
        // permissions requested.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        ShadowDialog.reset();
        // Back is consumed and only shows a confirmation dialog; the activity keeps running.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(!main.isFinishing() && ShadowDialog.getLatestDialog().isShowing());
        // Confirming finishes the activity and kills its own process. clearKilledProcesses resets
        // the shadow's record so that later tests do not see this kill.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }
}
