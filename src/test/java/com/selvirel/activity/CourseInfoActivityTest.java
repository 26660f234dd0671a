/*
 * Tests the package detail screen against the test server. A known package id loads its title,
 * introduction and course list, and a row tap starts the lesson list with that course's id and
 * name. An unknown id leaves the title empty and sets no list adapter. The CourseScreens rule
 * starts the server and points the app at it before each test.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseInfoActivityTest {
    @Rule
    public final CourseScreens screens = new CourseScreens();

    private static String text(CourseInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void thePackageDetailListsItsCoursesAndOpensTheirCards() {
        CourseInfoActivity activity = CourseScreens.start(CourseInfoActivity.class, "COURSEID", "P1", "COURSENAME", "Everyday English");
        ListView courses = activity.findViewById(R.id.activity_course_info_listview);
        // The test waits for the adapter to appear, which marks that the screen's reply has been
        // applied.
        ServiceHost.await(() -> courses.getAdapter() != null);
        assertEquals("Everyday English", text(activity, R.id.activity_course_info_title));
        assertEquals("Short dialogues for daily life.", text(activity, R.id.activity_course_info_intro));
        assertEquals(1, courses.getCount());

        // tap idles the main looper before the click, so posted work such as the list's layout
        // runs first.
        CourseScreens.tap(courses, 0);
        Intent cards = CourseScreens.next(activity);
        assertEquals(YHLessonsListActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals("C1", cards.getStringExtra("COURSEID"));
        assertEquals("Greetings and Small Talk", cards.getStringExtra("COURSENAME"));
    }

    @Test
    public void anUnknownPackageShowsNoDetail() {
        CourseInfoActivity activity = CourseScreens.start(CourseInfoActivity.class, "COURSEID", "P9", "COURSENAME", "?");
        // Sends the screen's own request for P9 again, with a receiver of its own. The service
        // answers requests in order, so this reply also means the screen's earlier request has
        // been handled.
        SignIn.reply(r -> com.selvirel.service.ServiceLauncher.requestSpeakCourseItem(activity, "http://data.example/mbservice.php?ac=package&op=courses&f=mobile", "P9", r));
        assertEquals("", text(activity, R.id.activity_course_info_title));
        assertNull(((ListView) activity.findViewById(R.id.activity_course_info_listview)).getAdapter());
    }
}
