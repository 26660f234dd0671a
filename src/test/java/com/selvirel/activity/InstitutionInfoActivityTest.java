/*
 * Tests the institution screen reached from the me tab's setup row. It shows the IP, the school
 * and the unbound state. A binding the server refuses brings a failure toast and leaves the bind
 * button enabled. Going back with a cancelled result keeps both red dots showing.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.selvirel.R;
import com.selvirel.SignIn;
import com.selvirel.view.MeFragmentTest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstitutionInfoActivityTest {
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    @Test
    public void showsTheInstitutionsAndTheRefusedBindingLeavesTheRedDots() throws Exception {
        SignIn.password("demo", "demo123");
        MainActivity main = MeFragmentTest.openTab();
        View tabDot = main.findViewById(R.id.tabbar_menu_me_red_icon);
        View rowDot = main.findViewById(R.id.fragment_me_setup_red_icon);
        // Both red dots must show before the screen opens, so the end of the test can check that
        // they survive the refused binding.
        assertTrue(tabDot.getVisibility() == View.VISIBLE && rowDot.getVisibility() == View.VISIBLE);

        shadowOf(main).getNextStartedActivityForResult(); // the storage permission request
        main.findViewById(R.id.fragment_me_setup).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        InstitutionInfoActivity institution = Robolectric.buildActivity(InstitutionInfoActivity.class, request.intent).setup().get();
        // The IP is the loopback address the test server listens on.
        assertEquals("127.0.0.1", MeFragmentTest.text(institution, R.id.real_my_ip));
        assertEquals("示范大学", MeFragmentTest.text(institution, R.id.real_my_school));
        assertEquals("暂未绑定机构", MeFragmentTest.text(institution, R.id.real_bind_institution));
        assertEquals(View.VISIBLE, institution.findViewById(R.id.title_red_icon).getVisibility());

        institution.findViewById(R.id.bind_institution_view).performClick();
        // Settle's own institution query is answered after the binding request, so its reply shows
        // the server's state once the binding was refused.
        String bound = SignIn.settle(); // the institution query, after the binding request
        assertEquals("绑定失败", ShadowToast.getTextOfLatestToast());
        assertTrue(institution.findViewById(R.id.bind_institution_view).isEnabled());
        // The server still has no bound institution name and reports the string null.
        assertEquals("null", new JSONObject(bound).getJSONObject("data").getString("myBindOrgName"));

        institution.findViewById(R.id.navigation_layout).performClick();
        assertTrue(institution.isFinishing());
        // Passes the screen's result back to the main screen as the system would. The result is
        // cancelled, so both dots must stay visible.
        shadowOf(main).receiveResult(request.intent, shadowOf(institution).getResultCode(), null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(institution).getResultCode());
        assertTrue(tabDot.getVisibility() == View.VISIBLE && rowDot.getVisibility() == View.VISIBLE);
    }
}
