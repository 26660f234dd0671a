/*
 * Robolectric tests that add MyFragment and HistoryReView to MainActivity's fragment container and
 * check their views. ServiceHost is reset before each activity is built. open() commits
 * synchronously, so getView() is set when it returns.
 */
package com.selvirel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        ServiceHost.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private <T extends Fragment> T open(T fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_layout_fragment, fragment).commitNow();
        return fragment;
    }

    @Test
    public void myFragmentShowsItsEmptyPage() {
        View page = open(new MyFragment()).getView();

        assertTrue(page instanceof FrameLayout);
        assertEquals(0, ((FrameLayout) page).getChildCount());
        assertTrue(page.isShown());
    }

    @Test
    public void historyPanelSlidesInAndItsCancelHidesIt() {
        // The history panel is shown at once with an animation attached.
        HistoryReView panel = open(new HistoryReView());
        View page = panel.getView();
        assertTrue(page.isShown());
        assertTrue(page.getAnimation() != null);

        page.findViewById(R.id.fragment_history_re_view_cancel).performClick();
        // The hide runs through the main looper, so the looper is idled before the fragment is
        // checked as hidden and its view as no longer shown.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(panel.isHidden());
        assertFalse(page.isShown());
    }
}
