/*
 * Drives the course-package screen against the server supplied by the CourseScreens rule. The
 * first test waits for the package list, opens a package's course dialog, taps a course and checks
 * the intent for that course's lessons. The second test checks that an unrecognized answer or a
 * stopped server leaves the list empty.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TotalCourseActivityTest {
    @Rule
    public final CourseScreens screens = new CourseScreens();

    @Test
    public void aPackagesCourseDialogOpensTheCoursesLessons() {
        TotalCourseActivity activity = CourseScreens.start(TotalCourseActivity.class);
        ListView packages = activity.findViewById(R.id.total_course_view);
        // The list fills asynchronously, so the test waits for two rows before reading any. It
        // renders row 1 through the adapter to read the course name.
        ServiceHost.await(() -> packages.getCount() == 2);
        TextView name = packages.getAdapter().getView(1, null, packages).findViewById(R.id.course_name);
        assertEquals("Travel English", name.getText().toString());

        // Tapping row 0 opens a dialog whose own list holds that package's courses, and the dialog
        // title names the package.
        CourseScreens.tap(packages, 0);
        ListView courses = CourseScreens.dialogList(R.id.course_lv);
        assertEquals("Everyday English", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.package_title)).getText().toString());
        assertEquals(1, courses.getCount());
        CourseScreens.tap(courses, 0);
        Intent lessons = CourseScreens.next(activity);
        assertEquals(LessonListActivity.class.getName(), lessons.getComponent().getClassName());
        assertEquals("C1", lessons.getStringExtra("COURSE_ID"));
        assertEquals("Greetings and Small Talk", lessons.getStringExtra("COURSE_NAME"));
        // Choosing a course both produces the lessons intent and dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAnswerThatIsNoPackageListOrNoAnswerLeavesTheListEmpty() {
        screens.route("/elsewhere"); // the server answers a request it does not know with JSON
        TotalCourseActivity unreadable = CourseScreens.start(TotalCourseActivity.class);
        // The loading dialog turning null marks the end of loading, whether it succeeded or
        // failed, so the count check runs only after the answer was handled.
        ServiceHost.await(() -> unreadable.loadingDialog == null);
        assertEquals(0, ((ListView) unreadable.findViewById(R.id.total_course_view)).getCount());

        screens.server.stop();
        TotalCourseActivity down = CourseScreens.start(TotalCourseActivity.class);
        ServiceHost.await(() -> down.loadingDialog == null);
        assertEquals(0, ((ListView) down.findViewById(R.id.total_course_view)).getCount());
        // With the server stopped, the screen starts no next activity at all.
        assertNull(CourseScreens.next(down));
    }
}
