/*
 * Checks the reading-package screen, which is started with a COURSE_NAME extra that names a file.
 * Packages from the service appear in the list, and the named file is written under
 * FileUtils.getRootDir(). The search field filters the list, and a tap records the package in the
 * content provider. The second test stops the server first and checks that loading ends with an
 * empty list that a search does not fill.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.db.DbColumns;
import com.selvirel.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TotalReadCourseActivityTest {
    @Rule
    public final CourseScreens screens = new CourseScreens();

    @Test
    public void readingPackagesComeFromTheServiceAndATapStoresAReadingPackage() {
        TotalReadCourseActivity activity = CourseScreens.start(TotalReadCourseActivity.class, "COURSE_NAME", "read_pkg.xml");
        ListView packages = activity.findViewById(R.id.total_read_course_lv);
        ServiceHost.await(() -> packages.getCount() == 1);
        // Once the row is in, the loading dialog is either gone or no longer showing.
        assertFalse(activity.loadingDialog != null && activity.loadingDialog.isShowing());
        TextView name = packages.getAdapter().getView(0, null, packages).findViewById(R.id.total_course_name_tv);
        assertEquals("A Morning in the Park", name.getText().toString());
        assertTrue(new File(FileUtils.getRootDir(), "read_pkg.xml").exists());

        EditText search = activity.findViewById(R.id.search_course_et);
        search.setText("Airport");
        // Filtering follows each text change: "Airport" matches no title, and "Park" brings back
        // the single row that the tap then selects.
        assertEquals(0, packages.getCount());
        search.setText("Park");
        CourseScreens.tap(packages, 0);
        // The query passes pkg_type with the argument 0 to find the stored reading package, whose
        // title is expected to be A1.
        try (Cursor row = activity.getContentResolver().query(DbColumns.PKG_URI, null, "pkg_type", new String[]{"0"}, null)) {
            row.moveToFirst();
            assertEquals("A1", row.getString(row.getColumnIndexOrThrow("pkg_title")));
        }
    }

    @Test
    public void serverDownEndsTheLoadingWithAnEmptyListThatSearchLeavesEmpty() {
        screens.server.stop();
        TotalReadCourseActivity activity = CourseScreens.start(TotalReadCourseActivity.class, "COURSE_NAME", "read_pkg.xml");
        ServiceHost.await(() -> activity.loadingDialog == null);
        ((EditText) activity.findViewById(R.id.search_course_et)).setText("Park");
        assertEquals(0, ((ListView) activity.findViewById(R.id.total_read_course_lv)).getCount());
    }
}
