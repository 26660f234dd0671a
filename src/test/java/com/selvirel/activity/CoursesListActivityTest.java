/*
 * Tests the courses grid screen. A known index lists its packages, and a tap opens the package
 * detail with that package's id and name. An unknown index gives an empty grid. With the server
 * stopped, no grid adapter is set, and the blocking dialog is dismissed but can be shown again.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoursesListActivityTest {
    @Rule
    public final CourseScreens screens = new CourseScreens();

    @Test
    public void theGridsPackageOpensItsDetail() {
        CoursesListActivity activity = CourseScreens.start(CoursesListActivity.class, "COURSESID", "2", "COURSESNAME", "旅行英语");
        RecyclerView grid = activity.findViewById(R.id.activity_courses_list_recycleview);
        // Waits for the adapter and for one laid-out child, because the test reads and clicks that
        // child view directly rather than going through the adapter.
        ServiceHost.await(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
        assertEquals("旅行英语", ((TextView) activity.findViewById(R.id.other_title_center)).getText().toString());
        assertEquals("Travel English", ((TextView) grid.getChildAt(0).findViewById(R.id.courses_list_item_title)).getText().toString());

        grid.getChildAt(0).performClick();
        Intent detail = CourseScreens.next(activity);
        assertEquals(CourseInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("P2", detail.getStringExtra("COURSEID"));
        assertEquals("Travel English", detail.getStringExtra("COURSENAME"));
    }

    @Test
    public void anUnknownIndexGivesAnEmptyGridAndNoAnswerNoGrid() {
        CoursesListActivity none = CourseScreens.start(CoursesListActivity.class, "COURSESID", "9");
        RecyclerView grid = none.findViewById(R.id.activity_courses_list_recycleview);
        ServiceHost.await(() -> grid.getAdapter() != null);
        assertEquals(0, grid.getAdapter().getItemCount());

        // Stopping the server makes the next screen's request fail, which is the case the rest of
        // this test checks.
        screens.server.stop();
        CoursesListActivity down = CourseScreens.start(CoursesListActivity.class, "COURSESID", "1");
        // Repeats the screen's own request only to have something to wait on. The service answers
        // in order, so this reply arrives after the screen's failed one.
        SignIn.reply(r -> com.selvirel.service.ServiceLauncher.getOralCoursesInfo(down, "http://data.example/ishome/rs.php?t=0&o=pkg&c=list", "1", r));
        assertNull(((RecyclerView) down.findViewById(R.id.activity_courses_list_recycleview)).getAdapter());
        assertFalse(down.blockingDialog.isShowing()); // the screen is usable again
        down.showBlockingDialog();
        assertTrue(down.blockingDialog.isShowing()); // shown again when asked again
    }
}
