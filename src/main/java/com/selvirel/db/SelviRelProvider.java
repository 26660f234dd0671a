/*
 * Exposes the PKG and LESSON tables to content resolvers. onCreate makes the DatabaseHelper. Each
 * query, insert, update and delete then matches the URI to one of the two tables, runs the
 * matching SQLiteDatabase call, and for writes notifies observers of that URI. The selection
 * argument is taken as a single column name and turned into an equality test, so callers filter on
 * one column with one value in selectionArgs. Insert takes the table name from the URI path, while
 * the other calls take it from the matched code.
 */
package com.selvirel.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selvirel.util.SelvirelLog;

import java.util.List;

public class SelviRelProvider  extends ContentProvider {

    private static final String TAG  = SelviRelProvider.class.getCanonicalName();

    private  DatabaseHelper dbHelper;

    private static final  int COURSE_PACKAGE = 1;

    private static final  int  COURSE        = 2;


    /**
     * Matches only the exact paths PKG and LESSON under the com.selvirel authority; any other
     * path, including one with an id appended, yields NO_MATCH.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);


    static {
        uriMatcher.addURI(DbColumns.BASE_URI.getAuthority(), DatabaseHelper.TAB_COM_PACK, COURSE_PACKAGE);
        uriMatcher.addURI(DbColumns.BASE_URI.getAuthority(), DatabaseHelper.TAB_COURSE, COURSE);
    }




    /**
     * The table is taken from the first path segment once the matcher has matched one of the two
     * tables. The method returns -1 when the path is empty, matches neither table, or the insert fails.
     */
    private long insertRow(Uri uri , ContentValues values){
        List<String> path = uri.getPathSegments();
        String table  = null;
        if(path != null && !path.isEmpty()){
          table  = path.get(0);
        }
        long rowId = -1;
        String log = "insert.uri = "+uri+", table= "+table+", values = "+values;
        int  type  = uriMatcher.match(uri);
        // Both checks must pass: a match guarantees the first segment is PKG or LESSON, so that
        // segment can safely stand as the table name.
        if(table != null && type != UriMatcher.NO_MATCH){
           SQLiteDatabase database = dbHelper.getWritableDatabase();
           // insert returns the new rowid, which is the _id value, or -1 when SQLite rejects the
           // row; observers are notified in either case.
           rowId  = database.insert(table, null, values);
           /*通知有数据改变*/
           getContext().getContentResolver().notifyChange(uri,null);
        }
        log+=", rowId = "+rowId;
        SelvirelLog.debug(TAG,log);
        return rowId;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase  database = dbHelper.getWritableDatabase();
        List<String> path = uri.getPathSegments();
        String table  = null;
        if(path != null && !path.isEmpty()){
            table  = path.get(0);
        }
        int result = 0;
        if(table!= null){
            int  type  = uriMatcher.match(uri);
            // A path that matches neither table falls through with result 0, yet observers of the
            // URI are still notified below.
            switch (type){
                case COURSE_PACKAGE:
                     String tabPkg = DatabaseHelper.TAB_COM_PACK;
                     // selection is a column name, not a WHERE clause: selection pkg_title with
                     // args {"A"} becomes pkg_title=? and deletes rows whose title is A; a null
                     // selection deletes every row.
                     String columnPkg  = selection == null ? null : selection+"=?";
                     result  = database.delete(tabPkg,columnPkg,selectionArgs);
                    break;
                case  COURSE:
                    String tabCourse = DatabaseHelper.TAB_COURSE;
                    String columnCourse  = selection == null ? null : selection+"=?";
                    result  = database.delete(tabCourse,columnCourse,selectionArgs);
                    break;
            }
            /*通知有数据改变*/
            getContext().getContentResolver().notifyChange(uri,null);
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Gives the short strings pkg and lesson as types; any other URI throws
        // IllegalArgumentException instead of returning null.
        int  type  = uriMatcher.match(uri);
         switch (type){
            case COURSE_PACKAGE:
                return "pkg";
            case COURSE:
                return "lesson";
            }
        throw new IllegalArgumentException("Unkown Uri:" + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SelvirelLog.debug(TAG, "uri =" + uri + " values");
        return  ContentUris.withAppendedId(uri,insertRow(uri,values));
    }

    @Override
    public boolean onCreate() {
        // The constructor does not open the file; selvirel.db is created or upgraded on the first
        // getWritableDatabase call.
        dbHelper = DatabaseHelper.create(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase  database = dbHelper.getWritableDatabase();
        List<String> path = uri.getPathSegments();
        String table  = null;
        if(path != null && !path.isEmpty()){
            table  = path.get(0);
        }
        // Returns null, not an empty cursor, when the path is empty or matches neither table; with
        // a null selection every row comes back in sortOrder.
        if(table!= null){
            int  type  = uriMatcher.match(uri);
            switch (type){
                case COURSE_PACKAGE:
                    String tabPkg = DatabaseHelper.TAB_COM_PACK;
                    String columnPkg  = selection == null ? null :selection+"=?";
                    return database.query(tabPkg , projection, columnPkg, selectionArgs, null, null, sortOrder);
                case  COURSE:
                    String tabCourse = DatabaseHelper.TAB_COURSE;
                    String columnCourse  = selection == null ? null : selection+"=?";
                    return database.query(tabCourse, projection, columnCourse, selectionArgs, null, null, sortOrder);
            }
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same single-column rule as delete: selection lesson_file_id with args {"7"} updates the
        // rows whose lesson_file_id is 7, and the count of changed rows is returned.
        SQLiteDatabase  database = dbHelper.getWritableDatabase();
        List<String> path = uri.getPathSegments();
        String table  = null;
        if(path != null && !path.isEmpty()){
            table  = path.get(0);
        }
        int result = 0;
        if(table!= null){
            int  type  = uriMatcher.match(uri);
            switch (type){
                case COURSE_PACKAGE:
                    String tabPkg = DatabaseHelper.TAB_COM_PACK;
                    String columnPkg  =  selection == null ? null : selection+"=?" ;
                    result  = database.update(tabPkg,values,columnPkg,selectionArgs);
                    break;
                case  COURSE:
                    String tabCourse = DatabaseHelper.TAB_COURSE;
                    String columnCourse  =  selection == null ? null : selection+"=?" ;
                    result  = database.update(tabCourse, values, columnCourse, selectionArgs);
                    break;
            }
            /*通知有数据改变*/
            getContext().getContentResolver().notifyChange(uri,null);
        }
        return result;
    }
}
