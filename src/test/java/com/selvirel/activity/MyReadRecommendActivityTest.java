/*
 * Robolectric tests of the screen that lists stored reading packages named in a recommendations
 * file. The list narrows as search text is typed. A tap opens a course dialog, and the chosen
 * course starts the lesson screen with its id and name as extras. Each test stores packages
 * through CourseScreens before starting the screen, passing the file name as the COURSE_NAME
 * extra.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.selvirel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyReadRecommendActivityTest {

    @Test
    public void onlyStoredReadingPackagesAreRecommendedAndOpenTheirCourse() throws Exception {
        CourseScreens.recommendations("recommend.xml");
        CourseScreens.stored("P1", true);
        CourseScreens.stored("A1", false);
        MyReadRecommendActivity activity = CourseScreens.start(MyReadRecommendActivity.class, "COURSE_NAME", "recommend.xml");
        ListView mine = activity.findViewById(R.id.my_read_recommend_course_lv);
        // Two packages are stored but only one row is shown, so the flag passed to stored decides
        // which packages count.
        assertEquals(1, mine.getCount());
        EditText search = activity.findViewById(R.id.search_course_et);
        search.setText("Travel");
        assertEquals(0, mine.getCount());
        // Clearing the search brings the row back, so position 0 below is again that row.
        search.setText("");

        CourseScreens.tap(mine, 0);
        CourseScreens.tap(CourseScreens.dialogList(R.id.course_lv), 0);
        Intent lessons = CourseScreens.next(activity);
        assertEquals("A1", lessons.getStringExtra("COURSE_ID"));
        assertEquals("A Morning in the Park", lessons.getStringExtra("COURSE_NAME"));
    }

    @Test
    public void aFileNameOutsideTheRootIsNotRead() throws Exception {
        // A name that climbs out of the root with ../ must not be read, even though a matching
        // package is stored and the search text fits its title.
        CourseScreens.recommendations("../outside.xml");
        CourseScreens.stored("A1", false);
        MyReadRecommendActivity activity = CourseScreens.start(MyReadRecommendActivity.class, "COURSE_NAME", "../outside.xml");
        ((EditText) activity.findViewById(R.id.search_course_et)).setText("Park");
        assertEquals(0, ((ListView) activity.findViewById(R.id.my_read_recommend_course_lv)).getCount());
    }
}
