/*
 * Lists the courses this device has downloaded and lets the user open one. It reads downloaded
 * package titles from a content provider, then keeps the courses parsed from a recommend XML whose
 * text equals one of those titles. The recommend XML lives in a folder under the root directory
 * named by the COURSE_NAME extra. Typing in the search box filters the adapter. Tapping a course
 * opens a dialog of its result pairs, and tapping a pair closes the dialog and starts
 * LessonListActivity for it.
 */
package com.selvirel.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.adapter.CourseResultAdapter;
import com.selvirel.adapter.MyCourseAdapter;
import com.selvirel.db.DbColumns;
import com.selvirel.entity.ExtensiveItem;
import com.selvirel.entity.Label;
import com.selvirel.entity.TextPair;
import com.selvirel.util.AppUtils;
import com.selvirel.util.ContentParser;
import com.selvirel.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class MySpeakCourseActivity extends BaseActivity implements OnClickListener{
	/**
	 * Holds only courses whose text matches a downloaded title, in the order of the downloaded
	 * titles (newest first).
	 */
	private List<Label> courseList = new ArrayList<Label>();
	private MyCourseAdapter courseAdapter;
	private EditText searchEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_speak_course);
		// baseTag is the folder name used to build the recommend XML path below, so it must be set
		// before parsing.
		baseTag = this.getIntent().getStringExtra("COURSE_NAME");
		((TextView) findViewById(R.id.page_name_tv)).setText(String.format("%s-%s", AppUtils.getInstitutionName(this), getString(R.string.spreak_course)));
		TextView showMoreCourseTv = findViewById(R.id.show_more_course_tv);
		showMoreCourseTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		searchEditText = findViewById(R.id.search_course_et);
		findViewById(R.id.navigation_layout).setOnClickListener(this);
		ListView myCourseListView = findViewById(R.id.my_spreak_course_lv);
		courseAdapter = new MyCourseAdapter(this, myCourseListView);
		List<String> downloadedCourseTitles = getDownloadedTitles();
		List<Label> allCourses = ContentParser.parseRecommendXml(this, FileUtils.getRootDir()+"/"+baseTag);
		// For each downloaded title, only the first course with equal text is taken; break stops
		// further matches for that title, and titles with no matching course add nothing. Example:
		// titles [B, A] and courses [A, B, C] give courseList [B, A].
		for(String downloadTitle : downloadedCourseTitles) {
			for(Label course : allCourses) {
				if(course.getText().equals(downloadTitle)) {
					courseList.add(course);
					break ;
				}
			}
		}
		// The adapter gets its own list, typed as ExtensiveItem, which Label must extend for this
		// to compile.
		courseAdapter.setCourses(new ArrayList<ExtensiveItem>(courseList));
		myCourseListView.setAdapter(courseAdapter);
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters on every keystroke, reading the whole field text rather than the changed
				// range.
				courseAdapter.filter(searchEditText.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		myCourseListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position refers to the adapter's current, possibly filtered, items, which
				// are cast back to Label.
				Label course = (Label) courseAdapter.getItem(position);
				showCourseResults(course);
			}
		});
	}
	
	/**
	 * Returns the pkg_title of each row where the selection "pkg_type" is given the argument "1",
	 * ordered by _id descending so the newest download comes first. Returns an empty list when the
	 * query gives a null cursor.
	 */
	private List<String> getDownloadedTitles(){
		ContentResolver resolver = getContentResolver();
		Cursor cursor = null;
		List<String> names = new ArrayList<String>();
		try{
			cursor = resolver.query(DbColumns.PKG_URI, null, "pkg_type", new String[]{"1"}, "_id desc");
			if(cursor!=null){
				while(cursor.moveToNext()){
					names.add(cursor.getString(cursor.getColumnIndex("pkg_title")));
				}
			}
		}finally{
			// Runs in finally so the cursor is closed even if reading a row throws.
			if(cursor!=null){
				cursor.close();
			}
		}
		return names;
	}
	
	/**
	 * The dialog is shown before the row listener is set; the listener captures both the dialog
	 * and the result list so it can dismiss the dialog and open the chosen pair.
	 */
	private void showCourseResults(final Label course) {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.course_result_list, null);
		ListView lessonListView = dialogView.findViewById(R.id.course_lv);
		
		CourseResultAdapter resultAdapter = new CourseResultAdapter(this);
		final List<TextPair> results = course.getPairs();
		resultAdapter.setResults(results);
		lessonListView.setAdapter(resultAdapter);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).show();
		
		lessonListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// The course type passed is always 0 from this screen.
				openLessonList(0, results.get(position));
			}
		});
	}

	/**
	 * Passes the pair's second value as COURSE_ID and its first as COURSE_NAME, together with the
	 * type as COURSE_TYPE.
	 */
	private void openLessonList(int type, TextPair result) {
		Intent intent = new Intent(this, LessonListActivity.class);
		intent.putExtra("COURSE_TYPE", type);
		intent.putExtra("COURSE_ID", result.getSecond());
		intent.putExtra("COURSE_NAME", result.getFirst());
		startActivity(intent);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.navigation_layout:
			finish();
			break;
		}
	}

}
