/*
 * Drives the campus registration screen against the test server, where each picker opens only
 * after its reply arrives. The school button refuses to open until a province is chosen, and
 * choosing a province again empties the school field. pick() waits for a new picker dialog, checks
 * one item and confirms it. text() reads a form field. profile() asks the server for the saved
 * profile with the session cookie, so the test can check what registration stored. The second test
 * stops the server and expects every button to become usable again.
 */
package com.selvirel.activity;

import static com.selvirel.activity.LoginActivityTest.next;
import static com.selvirel.activity.LoginActivityTest.type;
import static com.selvirel.activity.RegistrationActivityTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.util.SessionStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class YHSchoolRegActivityTest {
    /**
     * Serves the app's requests for each test; its inner server is stopped where a test needs
     * requests to fail.
     */
    @Rule
    public final SignIn.Server server = new SignIn.Server();
    private YHSchoolRegActivity reg;

    @Before
    public void setUp() {
        // Built again before each test, so picks and typed text never carry over from one test to
        // the next.
        reg = RegistrationActivityTest.open(0, YHSchoolRegActivity.class);
    }

    /** Taps the button, waits for the picker the reply opens, checks the item and taps "Done". */
    private void pick(int button, String item) {
        // Remembers the latest dialog before the tap, so the wait below is satisfied only by a
        // picker opened by this tap and not by one left from an earlier pick.
        Dialog before = ShadowDialog.getLatestDialog();
        reg.findViewById(button).performClick();
        // The picker appears only once the server has answered, so this polls until a different
        // dialog exists and is showing.
        ServiceHost.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = SplashActivityTest.find(picker, ListView.class, null);
        // Checks every position whose item equals the text. If nothing matches, no item is checked
        // and "Done" is still tapped.
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                list.setItemChecked(i, true);
            }
        }
        SplashActivityTest.find(picker, TextView.class, "Done").performClick();
    }

    /**
     * Returns the field's current text, "" when it is empty.
     */
    private String text(int id) {
        return ((EditText) reg.findViewById(id)).getText().toString();
    }

    /**
     * The URL is the server base from the selvirel.server property followed by the app host path.
     * The cookie string from SessionStore makes the reply describe the user who just registered.
     */
    private String profile() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("selvirel.server")
                + "/calis.selvirel.com/?z=app&m=cp&ac=profile&op=getprofile").openConnection();
        c.setRequestProperty("Cookie", SessionStore.getInstance().toCookieString());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void campusRegistrationPicksAProvinceThenOneOfItsSchoolsThenLogsIn() throws Exception {
        // With no province chosen yet, the school button shows an alert instead of a picker.
        reg.findViewById(R.id.select_school_btn).performClick();
        assertEquals("提示: 请先选择省份", alert());
        pick(R.id.select_province_btn, "北京");
        pick(R.id.select_school_btn, "示范大学");
        pick(R.id.select_province_btn, "上海"); // picked again: the Beijing school no longer applies
        assertEquals("上海", text(R.id.input_registration_province_et));
        assertEquals("", text(R.id.input_registration_school_et));

        type(reg, R.id.input_registration_accout_et, "bob");
        type(reg, R.id.input_registration_password_et, "secret1");
        type(reg, R.id.input_registration_password_again_et, "secret1");
        reg.findViewById(R.id.finish_registration_btn).performClick();
        // The school field was emptied by the second province pick, so registration must fail. The
        // wait ends on the first alert that starts with the failure prefix.
        ServiceHost.await(() -> alert() != null && alert().startsWith("注册失败"));
        assertEquals("注册失败: 请选择学校", alert());

        pick(R.id.select_school_btn, "上海外国语学校");
        reg.findViewById(R.id.finish_registration_btn).performClick();
        // next() gives the class name of the activity started next; a successful registration goes
        // to MainActivity.
        assertEquals(MainActivity.class.getName(), next(reg));
        // The first profile() call only supplies the failure message. The second needs region,
        // school and user name side by side in this order in the JSON.
        assertTrue(profile(), profile().contains("\"region\":\"上海\",\"school\":\"上海外国语学校\",\"username\":\"bob\""));
    }

    @Test
    public void aNetworkErrorLeavesTheButtonsUsable() {
        // A province is chosen first, so the school button sends a request instead of showing the
        // "province first" alert.
        pick(R.id.select_province_btn, "广东");
        server.server.stop();
        // Each button is tapped while the server is down. The wait ends only once that button is
        // enabled again after its failed request.
        for (int id : new int[]{R.id.select_province_btn, R.id.select_school_btn, R.id.finish_registration_btn}) {
            View button = reg.findViewById(id);
            button.performClick();
            ServiceHost.await(button::isEnabled);
        }
    }
}
