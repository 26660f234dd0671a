/*
 * Holds the content URIs that reach the two tables through SelviRelProvider, plus the column name
 * constants that DatabaseHelper uses to build those tables.
 */
package com.selvirel.db;

import android.net.Uri;

/**
 * Content URIs and column names shared by SelviRelProvider and the schema built in DatabaseHelper.
 */
public class DbColumns {
	
	/**
	 * SelviRelProvider registers its URI patterns under this authority, so URIs with any other
	 * authority match neither table.
	 */
	public static final Uri BASE_URI = Uri.parse("content://com.selvirel");

    public static final Uri  PKG_URI  = Uri.withAppendedPath(BASE_URI,"PKG");
    public static final Uri  LESSON_URI  = Uri.withAppendedPath(BASE_URI,"LESSON");

	public interface Constans {

	}


    /**
     * Column names of the LESSON table; DatabaseHelper declares IS_OPEN and LESSON_TYPE as INTEGER
     * and the others as TEXT.
     */
    public interface LessonColumns {
                /*课程所属套餐*/
               String BELONG_TO_FILE_TITLE = "belong_to_pkg_title";
               /*课程ID*/
               String COURSE_FILE_ID = "lesson_file_id";

               String IS_OPEN = "lesson_is_open";

               String COURSE_TITLE = "lesson_title";

               String COURSE_SCORE = "lesson_score";

               String STATE = "lesson_state";

               String COURSE_MESSAGE = "lesson_message";

               String COURSE_FILE = "lesson_file";

                /*服务器返回的名字*/
               String COURSE_ALIAS_NAME = "lesson_alias";

               String LESSON_TYPE = "lesson_type";

     }



    /**
     * Column names of the PKG table; PKG_TYPE, IS_MY_COURSE and IS_LOAD are INTEGER columns and
     * the rest are TEXT.
     */
    public interface PkgColumns {
                /* 套餐标题*/
                String PKG_TITLE  =  "pkg_title";
                /*套餐类型*/
                String PKG_TYPE  = "pkg_type";
                /*是否是我的课程*/
                String IS_MY_COURSE = "pkg_my_course";
                /*是否已经加载*/
                String IS_LOAD  = "pkg_is_load";

                String PKG_TIME = "pkg_time";
                /*课程列表*/
                String PKG_COURSE_LIST  = "pkg_course_list";

                String PKG_COURSE_SCORE = "pkg_course_score";

                String PKG_COURSE_STATE = "pkg_course_state";

                String PKG_COURSE_ALIAS_NAME = "pkg_course_alias";

                String PKG_COURSE_MESSAGE = "pkg_course_message";

                String PKG_PNG_PATH = "pkg_png_path";



    }
}
