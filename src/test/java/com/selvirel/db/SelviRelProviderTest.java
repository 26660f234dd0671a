/*
 * Exercises the app's content provider through the ContentResolver. The first test inserts a
 * LESSON row, reads it back by file id, updates its score, deletes it by title and confirms it is
 * gone. Every selection is a bare column name with one argument, which the provider must match
 * against that argument. The second test checks that an unknown table name gives a null cursor. It
 * also checks that an insert into a real database table other than the provider's two gives a Uri
 * whose id is -1.
 */
package com.selvirel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelviRelProviderTest {

    /**
     * Counts the LESSON rows whose title equals the argument. The cursor is closed by
     * try-with-resources.
     */
    private int count(ContentResolver resolver, String title) {
        try (Cursor c = resolver.query(DbColumns.LESSON_URI, null,
                DbColumns.LessonColumns.COURSE_TITLE, new String[]{title}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void insertQueryUpdateDeleteThroughTheResolver() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(DbColumns.LessonColumns.COURSE_FILE_ID, "L1");
        values.put(DbColumns.LessonColumns.COURSE_TITLE, "Lesson one");
        values.put(DbColumns.LessonColumns.IS_OPEN, 1);
        Uri row = resolver.insert(DbColumns.LESSON_URI, values);
        // In a fresh database the first row gets id 1, appended to the table path of the content
        // URI.
        assertEquals("content://com.selvirel/LESSON/1", row.toString());

        try (Cursor c = resolver.query(DbColumns.LESSON_URI, null,
                DbColumns.LessonColumns.COURSE_FILE_ID, new String[]{"L1"}, null)) {
            c.moveToFirst();
            assertEquals("Lesson one", c.getString(c.getColumnIndexOrThrow(DbColumns.LessonColumns.COURSE_TITLE)));
        }

        ContentValues score = new ContentValues();
        score.put(DbColumns.LessonColumns.COURSE_SCORE, "88");
        // update() answers how many rows changed: the single L1 row.
        assertEquals(1, resolver.update(DbColumns.LESSON_URI, score, DbColumns.LessonColumns.COURSE_FILE_ID, new String[]{"L1"}));
        // No selection returns every row. Only one row exists, so the first one is the updated
        // row.
        try (Cursor c = resolver.query(DbColumns.LESSON_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("88", c.getString(c.getColumnIndexOrThrow(DbColumns.LessonColumns.COURSE_SCORE)));
        }

        // Deletes by title, and the count afterwards confirms no row with that title is left.
        assertEquals(1, resolver.delete(DbColumns.LESSON_URI, DbColumns.LessonColumns.COURSE_TITLE, new String[]{"Lesson one"}));
        assertEquals(0, count(resolver, "Lesson one"));
    }

    @Test
    public void unknownTableAnswersNothing() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A table name the provider doesn't serve gives a null cursor, not an empty one.
        assertNull(resolver.query(Uri.withAppendedPath(DbColumns.BASE_URI, "OTHER"), null, null, null, null));
        ContentValues locale = new ContentValues(); // a table of the database that is neither PKG nor LESSON
        locale.put("locale", "en_US");
        // parseId reads the last path segment of the returned Uri. A result of -1 means the insert
        // into android_metadata was answered without a row id.
        assertEquals(-1, ContentUris.parseId(resolver.insert(Uri.withAppendedPath(DbColumns.BASE_URI, "android_metadata"), locale)));
    }
}
