/*
 * Exercises the speaking-package screen. After the two packages load, a search narrows the list,
 * and repeated taps on one row store it once with pkg_type 1. The dialog's course list then leads
 * to the lessons intent for course C2. The second test sends the screen's request to a path the
 * server does not recognize and checks that a search then shows nothing.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.db.DbColumns;
import com.selvirel.service.ServiceLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TotalSpeakCourseActivityTest {
    @Rule
    public final CourseScreens screens = new CourseScreens();

    @Test
    public void searchThenTapStoresMyCourseAndItsCoursesOpenTheLessons() {
        TotalSpeakCourseActivity activity = CourseScreens.start(TotalSpeakCourseActivity.class);
        ListView packages = activity.findViewById(R.id.total_speak_course_lv);
        ServiceHost.await(() -> packages.getCount() == 2);
        ((EditText) activity.findViewById(R.id.search_course_et)).setText("Travel");
        assertEquals(1, packages.getCount());

        CourseScreens.tap(packages, 0);
        CourseScreens.tap(packages, 0);
        ListView courses = CourseScreens.dialogList(R.id.course_lv);
        CourseScreens.tap(courses, 0);
        Intent lessons = CourseScreens.next(activity);
        // Course row 0 of that package's dialog carries the id C2 and the name checked next.
        assertEquals("C2", lessons.getStringExtra("COURSE_ID"));
        assertEquals("At the Airport", lessons.getStringExtra("COURSE_NAME"));
        ContentResolver resolver = activity.getContentResolver();
        // The table is queried with no selection, so a duplicate row from the second tap would
        // raise the count.
        try (Cursor row = resolver.query(DbColumns.PKG_URI, null, null, null, null)) {
            assertEquals(1, row.getCount()); // tapped twice, stored once
            row.moveToFirst();
            assertEquals("P2", row.getString(row.getColumnIndexOrThrow("pkg_title")));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow("pkg_type")));
        }
    }

    @Test
    public void searchWithNoReadableListShowsNothing() {
        screens.route("/elsewhere"); // the server answers a request it does not know with JSON
        TotalSpeakCourseActivity activity = CourseScreens.start(TotalSpeakCourseActivity.class);
        // A direct getSpeakPackageAllData call with another file name is made through
        // SignIn.reply, so the search below runs on what the screen kept from answers it could not
        // read.
        SignIn.reply(r -> ServiceLauncher.getSpeakPackageAllData(activity, "http://data.service.example/", "other.xml", r)); // after both of the screen's
        ((EditText) activity.findViewById(R.id.search_course_et)).setText("T");
        assertEquals(0, ((ListView) activity.findViewById(R.id.total_speak_course_lv)).getCount());
    }
}
