/*
 * Speaking-course variant of the package list. It shows the packages with search filtering, and
 * tapping one both opens the parent's course dialog and records the package as the user's course.
 * It reuses total_spreak.xml as a cache and downloads it only when the file is absent. The
 * download goes through its own SpreakPackageAllDataReceiver, which fills speakCourses and
 * speakAdapter. super.onCreate first runs the parent's full setup, including deleting that file
 * and starting the parent's own list request, before this class sets its own layout.
 */
package com.selvirel.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.adapter.CourseResultAdapter;
import com.selvirel.db.DbColumns;
import com.selvirel.entity.ExtensiveItem;
import com.selvirel.entity.TextPair;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.XmlParseUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TotalSpeakCourseActivity extends TotalCourseActivity implements View.OnClickListener {
	private com.selvirel.adapter.TotalCourseAdapter speakAdapter;
    private EditText searchEditText;
	
    private List<ExtensiveItem> speakCourses;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views looked up below all come from the layout set next, because setContentView
		// replaces the parent's view hierarchy.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_total_speak_course);
		
		TextView pageName = findViewById(R.id.page_name_tv);
		pageName.setText(R.string.spreak_course);
		searchEditText = findViewById(R.id.search_course_et);
		
		ImageView ivNavi = findViewById(R.id.navigation_iv);
		ivNavi.setImageResource(R.drawable.back);
		findViewById(R.id.navigation_layout).setOnClickListener(this);
		ListView listView = findViewById(R.id.total_speak_course_lv);
		speakAdapter = new com.selvirel.adapter.TotalCourseAdapter(this, listView);
		// This is the same file name the parent downloads to, so a list fetched by either class
		// serves as the cache here.
		String path = FileUtils.getRootDir() + "/total_spreak.xml";
		if(FileUtils.isFileExists(path)) {
			speakCourses = XmlParseUtil.parsePackageList(this, path);
			speakAdapter.setCourses(speakCourses);
		} else {
			File file = new File(path);
			if(file.exists()) {
				file.delete();
			}
			// This calls this class's private requestPackageList, not the parent's, so the result
			// goes to the receiver that fills speakAdapter.
			requestPackageList(baseTag);
			showLoadingDialog();
		}
		// Attached after either branch. In the download branch the adapter stays empty until the
		// receiver calls setCourses.
		listView.setAdapter(speakAdapter);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				speakAdapter.filter(searchEditText.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Read from the adapter, so the position matches its current rows even after the
				// search text has narrowed them.
				ExtensiveItem speakCourse = (ExtensiveItem) speakAdapter.getItem(position);
				// requestCourseItems belongs to the parent, so the chosen package's courses appear
				// in the parent's course dialog.
				requestCourseItems(speakCourse.getId());
				saveSpeakCourseToDb(speakCourse);
			}
		});
	}

    /**
     * Being private, this shadows rather than overrides the parent's method of the same name. Each
     * class's onCreate calls its own copy.
     */
    private void requestPackageList(String baseUrl) {
        String RequestIp = "http://data.service.example/mbservice.php?ac=package&op=list&f=mobile";
        String path = "total_spreak.xml";
        ServiceLauncher.getSpeakPackageAllData(TotalSpeakCourseActivity.this, RequestIp, path, new SpreakPackageAllDataReceiver(TotalSpeakCourseActivity.this, new Handler()));
    }
    
    /**
     * Fills speakCourses and speakAdapter only. The parent's receiver fills the parent's own fields.
     */
    private static class SpreakPackageAllDataReceiver extends WeakRefResultReceiver<TotalSpeakCourseActivity> {

        public SpreakPackageAllDataReceiver(TotalSpeakCourseActivity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        protected void handleResult(TotalSpeakCourseActivity activity, int resultCode, Bundle resultData) {
            // On a non-200 result nothing changes, and this receiver leaves the loading dialog as
            // it is.
            if(resultCode != 200) {
                return;
            }
            
            String path = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
    		// speakCourses is the same instance the adapter gets, so click positions index the shown
    		// item.
    		activity.speakCourses = XmlParseUtil.parsePackageList(activity, path);
    		if(activity.speakCourses != null)
    		activity.speakAdapter.setCourses(activity.speakCourses);
        }
    }
    
    /**
     * Uses the same insert-if-absent logic as the reading list, but pkg_type true marks the
     * package as a speaking one. The course id goes into pkg_title, and when the query finds a row
     * nothing is inserted.
     */
    private void saveSpeakCourseToDb(ExtensiveItem course) {
		ContentValues values = new ContentValues();
		ContentResolver cr = getContentResolver();
		String courseName = course.getId();
		Cursor cursor = null;
		try {
			values.put("pkg_type", true);
			values.put("pkg_is_load", course.isRead());
			values.put("pkg_my_course", true);
			values.put("pkg_png_path", course.getImageUrl());
			values.put("pkg_title", courseName);
			cursor = cr.query(DbColumns.PKG_URI, null, "pkg_title", new String[] { courseName }, "_id desc");
			// A null cursor counts as no match, so the row is inserted.
			if (cursor == null || !cursor.moveToNext()) {
				Uri result = cr.insert(DbColumns.PKG_URI, values);
				SelvirelLog.debug("TotalSpeakCourseActivity", "insert result=" + result);
			}
		} finally {
			// The cursor is closed in finally, so a failing insert does not leak it.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void showSpeakLessonPicker(ExtensiveItem course) {
		View view = LayoutInflater.from(this).inflate(R.layout.course_result_list, null);
		ListView lessonsLv = view.findViewById(R.id.course_lv);
		CourseResultAdapter adapter = new CourseResultAdapter(this);
		List<TextPair> items = new ArrayList<TextPair>();
		adapter.setResults(items);
		lessonsLv.setAdapter(adapter);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
		lessonsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				TextPair item = items.get(position);
				openLessonList(0, item);
			}
		});
	}

	private void openLessonList(int type, TextPair pair) {
		Intent intent = new Intent(TotalSpeakCourseActivity.this, LessonListActivity.class);
		intent.putExtra("COURSE_TYPE", type);
		intent.putExtra("COURSE_NAME", pair.getSecond());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only the title bar's back area is handled, and it closes the screen.
		switch (v.getId()) {
		case R.id.navigation_layout:
			finish();
			break;
		}
	}

}
