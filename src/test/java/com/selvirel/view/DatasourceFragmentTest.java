/*
 * Adds DatasourceFragment to MainActivity and checks its three practice tabs: speaking, reading
 * and listening, in that order. Selecting a tab moves the pager to the same index. The reading and
 * speaking course lists must then fill with rows. The fragment is then detached and attached,
 * which rebuilds its view, and the new pager must show filled lists again. shown() searches the
 * pager's current child pages for a list with rows.
 */
package com.selvirel.view;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatasourceFragmentTest {
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    /** Whether a page with that course list is in the pager with its list filled. */
    private static boolean shown(ViewPager pager, int listId) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = pager.getChildAt(i).findViewById(listId);
            if (list != null && list.getChildCount() > 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void threeTabsAndEachShowsItsCourseList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatasourceFragment fragment = new DatasourceFragment();
        // commitNow() runs the transaction at once, so getView() is ready on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_layout_fragment, fragment).commitNow();
        TabLayout tabs = fragment.getView().findViewById(R.id.fragment_datasource_navbar_menu);
        ViewPager pager = fragment.getView().findViewById(R.id.fragment_datasource_contentview);

        assertEquals(3, tabs.getTabCount());
        assertEquals("练口语", tabs.getTabAt(0).getText().toString());
        assertEquals("练阅读", tabs.getTabAt(1).getText().toString());
        assertEquals("练听力", tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        // With page 1 current, ViewPager's default offscreen limit of one page keeps page 0 alive
        // too, so both lists can be found.
        ServiceHost.await(() -> shown(pager, R.id.fragment_read_courselist_recycleview)
                && shown(pager, R.id.fragment_spoken_courses_recycleview));

        // The view made again (the tab left and shown again) shows its pages in its new pager.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        // Looked up again because attach built a new view; the old pager reference belongs to the
        // view that was destroyed.
        ViewPager again = fragment.getView().findViewById(R.id.fragment_datasource_contentview);
        ServiceHost.await(() -> shown(again, R.id.fragment_read_courselist_recycleview)
                && shown(again, R.id.fragment_spoken_courses_recycleview));
    }
}
