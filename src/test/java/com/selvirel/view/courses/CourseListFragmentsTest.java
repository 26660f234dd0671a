/*
 * Robolectric tests of the two course list fragments against the SignIn.Server rule. Each fragment
 * is added to MainActivity's container, and the test waits until its RecyclerView has rows from
 * the server before reading row texts and tapping a row.
 */
package com.selvirel.view.courses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.activity.CoursesListActivity;
import com.selvirel.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseListFragmentsTest {
    @Rule
    public final SignIn.Server server = new SignIn.Server();
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Adds the fragment to the activity and waits until its list shows the server's rows. */
    private RecyclerView list(Fragment fragment, int listId) {
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_layout_fragment, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(listId);
        // The rows arrive from the server asynchronously, so this waits for the first child
        // instead of asserting straight after the commit.
        ServiceHost.await(() -> list.getChildCount() > 0);
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        // The row is an index among the RecyclerView's laid-out children, not a position in the
        // adapter.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void spokenCoursesListTheIndexAndOpenTheTappedOne() {
        RecyclerView list = list(SpokenCoursesFragment.newInstance(), R.id.fragment_spoken_courses_recycleview);

        // The index has two entries. Tapping the second starts CoursesListActivity with that
        // entry's id "2" and its name in the COURSESID and COURSESNAME extras.
        assertEquals(2, list.getChildCount());
        assertEquals("Selvirel", text(list, 1, R.id.tv_nickname));
        assertEquals("出门不慌", text(list, 1, R.id.tv_motto));
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoursesListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("COURSESID"));
        assertEquals("旅行英语", opened.getStringExtra("COURSESNAME"));
    }

    @Test
    public void readCoursesListTheArticles() {
        RecyclerView list = list(ReadCourselistFragment.newInstance(), R.id.fragment_read_courselist_recycleview);

        // The read list has one article, whose title is read from the first row.
        assertEquals(1, list.getChildCount());
        assertEquals("A Morning in the Park", text(list, 0, R.id.readcourse_list_item_title));
    }
}
