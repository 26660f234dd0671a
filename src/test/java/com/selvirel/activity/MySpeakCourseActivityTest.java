package com.selvirel.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySpeakCourseActivityTest {

    /**
     * Passing null as the convert view makes the adapter inflate and bind a new row for the
     * position.
     */
    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.my_course_name_tv)).getText().toString();
    }

    @Test
    public void myStoredSpeakPackagesFromTheFileSearchedAndOpened() throws Exception {
        CourseScreens.recommendations("recommend.xml");
        CourseScreens.stored("P1", true);
        CourseScreens.stored("A1", false);
        CourseScreens.stored("P2", true);
        CourseScreens.stored("P9", true); // not in the file
        MySpeakCourseActivity activity = CourseScreens.start(MySpeakCourseActivity.class, "COURSE_NAME", "recommend.xml");
        ListView mine = activity.findViewById(R.id.my_spreak_course_lv);
        // Four packages are stored, but A1 has the other flag and P9 is absent from the file,
        // which leaves P1 and P2.
        assertEquals(2, mine.getCount());
        assertEquals("Travel English", title(mine, 0)); // newest first

        ((EditText) activity.findViewById(R.id.search_course_et)).setText("Every");
        // The filter runs at once on setText, and the tap below goes to row 0 of the filtered
        // list, not of the full one.
        assertEquals(1, mine.getCount());
        CourseScreens.tap(mine, 0);
        ListView courses = CourseScreens.dialogList(R.id.course_lv);
        CourseScreens.tap(courses, 0);
        // The first course of the dialog, C1, arrives as the lesson list screen's extras.
        Intent lessons = CourseScreens.next(activity);
        assertEquals(LessonListActivity.class.getName(), lessons.getComponent().getClassName());
        assertEquals("C1", lessons.getStringExtra("COURSE_ID"));
        assertEquals("Greetings and Small Talk", lessons.getStringExtra("COURSE_NAME"));
    }

    @Test
    public void withoutTheFileTheListStaysEmptyAndSearchShowsNothing() {
        CourseScreens.stored("P1", true);
        // missing.xml is never written, so a stored package still gets no row, and a search cannot
        // bring one back.
        MySpeakCourseActivity activity = CourseScreens.start(MySpeakCourseActivity.class, "COURSE_NAME", "missing.xml");
        ((EditText) activity.findViewById(R.id.search_course_et)).setText("Every");
        assertEquals(0, ((ListView) activity.findViewById(R.id.my_spreak_course_lv)).getCount());
    }
}
