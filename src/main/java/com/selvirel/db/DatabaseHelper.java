/*
 * Defines the SQLite schema behind the app's content provider: a version-1 database file with a
 * package table and a lesson table, each keyed by an autoincrement _id. The framework calls
 * onCreate on first open to build both tables through createTables, calls onUpgrade when the
 * version given to the constructor is raised, and calls onOpen on every open. Column names come
 * from DbColumns, and the table names also serve as the URI path segments that SelviRelProvider
 * maps to tables.
 */
package com.selvirel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the schema of selvirel.db, version 1, with tables PKG and LESSON.
 */
public class DatabaseHelper extends SQLiteOpenHelper {


    public DatabaseHelper(Context context) {
        // The version is fixed at 1, so onUpgrade runs only after this number is raised; the null
        // factory gives default cursors.
        super(context, "selvirel.db" , null, 1);
    }

    /**
     * These names must equal the last path segments of DbColumns.PKG_URI and LESSON_URI, because
     * SelviRelProvider.insertRow uses the URI's first path segment directly as the table name.
     */
    public static final String TAB_COM_PACK = "PKG";
    public static final String TAB_COURSE  = "LESSON";

    private void  createTables(SQLiteDatabase database){

        /* 套餐表 */
        StringBuffer packConfig = new StringBuffer();
        // Builds one CREATE statement piece by piece; for PKG it reads CREATE TABLE PKG (_id
        // INTEGER PRIMARY KEY AUTOINCREMENT,pkg_title TEXT,pkg_type INTEGER,...,pkg_png_path
        // TEXT); with the flag and type columns as INTEGER and the rest as TEXT.
        packConfig.append("CREATE").append(" ").append("TABLE").append(" ").append(TAB_COM_PACK);
        // Because _id is an INTEGER PRIMARY KEY it is the SQLite rowid, so the id that insert
        // returns and SelviRelProvider.insert appends to the URI is this column's value.
        packConfig.append(" (").append("_id").append(" ").append("INTEGER").append(" ").append("PRIMARY")
                  .append(" ").append("KEY").append(" ").append("AUTOINCREMENT").append(",") ;
        packConfig.append(DbColumns.PkgColumns.PKG_TITLE).append(" ").append("TEXT").append(",") ;
        packConfig.append(DbColumns.PkgColumns.PKG_TYPE).append(" ").append("INTEGER").append(",") ;
        packConfig.append(DbColumns.PkgColumns.IS_MY_COURSE).append(" ").append("INTEGER").append(",") ;
        packConfig.append(DbColumns.PkgColumns.IS_LOAD).append(" ").append("INTEGER").append(",") ;
        packConfig.append(DbColumns.PkgColumns.PKG_TIME).append(" ").append("TEXT").append(",") ;
        packConfig.append(DbColumns.PkgColumns.PKG_COURSE_LIST).append(" ").append("TEXT").append(",") ;
        packConfig.append(DbColumns.PkgColumns.PKG_COURSE_SCORE).append(" ").append("TEXT").append(",") ;
        packConfig.append(DbColumns.PkgColumns.PKG_COURSE_STATE).append(" ").append("TEXT").append(",") ;
        packConfig.append(DbColumns.PkgColumns.PKG_COURSE_ALIAS_NAME).append(" ").append("TEXT").append(",") ;
        packConfig.append(DbColumns.PkgColumns.PKG_COURSE_MESSAGE).append(" ").append("TEXT").append(",") ;
        packConfig.append(DbColumns.PkgColumns.PKG_PNG_PATH).append(" ").append("TEXT").append(");") ;
        // execSQL throws if PKG already exists, so this runs only on an empty database or after
        // dropTables.
        database.execSQL(packConfig.toString());

        /* 课程表 */

        StringBuffer lessonConfig = new StringBuffer();
        lessonConfig.append("CREATE").append(" ").append("TABLE").append(" ").append(TAB_COURSE);
        lessonConfig.append(" (").append("_id").append(" ").append("INTEGER").append(" ").append("PRIMARY")
                               .append(" ").append("KEY").append(" ").append("AUTOINCREMENT").append(",") ;
        lessonConfig.append(DbColumns.LessonColumns.BELONG_TO_FILE_TITLE).append(" ").append("TEXT").append(",") ;
        lessonConfig.append(DbColumns.LessonColumns.COURSE_FILE_ID).append(" ").append("TEXT").append(",") ;
        lessonConfig.append(DbColumns.LessonColumns.IS_OPEN).append(" ").append("INTEGER").append(",") ;
        lessonConfig.append(DbColumns.LessonColumns.COURSE_TITLE).append(" ").append("TEXT").append(",") ;
        lessonConfig.append(DbColumns.LessonColumns.COURSE_SCORE).append(" ").append("TEXT").append(",") ;
        lessonConfig.append(DbColumns.LessonColumns.STATE).append(" ").append("TEXT").append(",") ;
        lessonConfig.append(DbColumns.LessonColumns.COURSE_MESSAGE).append(" ").append("TEXT").append(",") ;
        lessonConfig.append(DbColumns.LessonColumns.COURSE_FILE).append(" ").append("TEXT").append(",") ;
        lessonConfig.append(DbColumns.LessonColumns.COURSE_ALIAS_NAME).append(" ").append("TEXT").append(",");
        lessonConfig.append(DbColumns.LessonColumns.LESSON_TYPE).append(" ").append("INTEGER").append(");") ;
        database.execSQL(lessonConfig.toString());


    }

    /**
     * 删除所有表
     */
    private void dropTables(SQLiteDatabase database){
        database.execSQL("DROP TABLE IF EXISTS "+TAB_COM_PACK);
        database.execSQL("DROP TABLE IF EXISTS "+TAB_COURSE);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        /* 创建所有表 */

        createTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every upgrade discards all stored packages and lessons, whatever oldVersion was: both
        // tables are dropped and then rebuilt empty.
        dropTables(database);
        createTables(database);
    }


    public static  final  DatabaseHelper create(Context context){
         return new DatabaseHelper(context);
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        //外键管理需要打开
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

}
