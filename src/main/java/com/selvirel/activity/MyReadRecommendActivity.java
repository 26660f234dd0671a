/*
 * All the work happens in onCreate. Package titles from the content provider are matched against
 * labels parsed from a file under the root directory, and the file is named by the COURSE_NAME
 * extra. The list keeps the provider's order, and typing in the search box filters the adapter on
 * each change. Tapping a course opens a dialog of its text pairs, and tapping a pair opens the
 * lesson list.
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
import android.widget.AdapterView;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists recommended reading courses: titles of type-0 (reading) packages from the content provider, matched
 * against labels parsed from the course file.
 */
public class MyReadRecommendActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText searchEdit;

	private MyCourseAdapter courseAdapter;
	/**
	 * Holds the labels whose text matched a reading package title, in the order the titles came
	 * from the provider.
	 */
	private List<Label> courseList = new ArrayList<Label>();

	/**
	 * Rows come newest first by _id, and the cursor is closed in finally even if reading throws. A
	 * null cursor gives an empty list.
	 */
	private List<String> loadReadRecommendTitles() {
		ContentResolver contentResolver = getContentResolver();
		Cursor cursor = null;
		List<String> titles = new ArrayList<String>();
		try {
			cursor = contentResolver.query(DbColumns.PKG_URI, null, "pkg_type",
					new String[] { "0" },
					"_id desc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String title = cursor.getString(cursor
							.getColumnIndex("pkg_title"));
					titles.add(title);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return titles;
	}

	/**
	 * Both paths are made canonical, and the target must start with the root plus a separator.
	 * With root /r, c.xml gives /r/c.xml and passes, while ../x gives /x and fails. A name that
	 * resolves to the root itself fails too, and any IOException gives false.
	 */
	private static boolean isInsideDir(String rootDir, String name) {
		try {
			String base = new File(rootDir + "/").getCanonicalPath();
			String target = new File(rootDir + "/" + name).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void showCourseResultDialog(Label course) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.course_result_list, null);
		ListView resultLv = view.findViewById(R.id.course_lv);

		CourseResultAdapter adapter = new CourseResultAdapter(this);
		// The list is captured by the click listener below, so a position maps to the same pair
		// the adapter shows.
		List<TextPair> results = course.getPairs();
		adapter.setResults(results);
		resultLv.setAdapter(adapter);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(view)
				.show();

		resultLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				// Pairs picked from this dialog always open the lesson list with course type 1.
				openLessonList(1, results.get(position));
			}
		});

	}

	/**
	 * The pair's second value is passed as the course id, its first as the course name.
	 */
	private void openLessonList(int courseType, TextPair result) {
		Intent intent = new Intent(this, LessonListActivity.class);
		intent.putExtra("COURSE_TYPE", courseType);
		intent.putExtra("COURSE_ID", result.getSecond());
		intent.putExtra("COURSE_NAME", result.getFirst());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navigation_layout:
			this.finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_read_recommend_course);
		// The COURSE_NAME extra names the recommendation file read below.
		baseTag = getIntent().getStringExtra("COURSE_NAME");
		TextView topTitle = findViewById(R.id.page_name_tv);
		topTitle.setText(String.format("%s-%s",
				AppUtils.getInstitutionName(this),
				getString(R.string.read_recommend)));

		TextView showMoreTv = findViewById(R.id.show_more_course_tv);
		showMoreTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		searchEdit = findViewById(R.id.search_course_et);
		findViewById(R.id.navigation_layout).setOnClickListener(this);

		ListView likeLv = findViewById(R.id.my_read_recommend_course_lv);
		courseAdapter = new MyCourseAdapter(this, likeLv);

		List<String> titles = loadReadRecommendTitles();
		String rootDir = FileUtils.getRootDir();
		List<Label> labels;
		// If the name would leave the root directory, labels stay empty and the page lists
		// nothing.
		if (isInsideDir(rootDir, baseTag)) {
			labels = ContentParser.parseRecommendXml(this,
					rootDir + "/" + baseTag);
		} else {
			labels = new ArrayList<Label>();
		}

		// For each title only the first label with equal text is kept, and titles without a match
		// are dropped. If titles A, B and A all match, the list holds A's label twice.
		for (String title : titles) {
			for (Label l : labels) {
				if (l.getText().equals(title)) {
					courseList.add(l);
					break;
				}
			}
		}
		courseAdapter.setCourses(new ArrayList<ExtensiveItem>(courseList));
		likeLv.setAdapter(courseAdapter);

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters with the whole current text of the field on every change.
				courseAdapter.filter(searchEdit.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		likeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter was filled with Label objects only, so each item cast back to Label
				// opens its own pair dialog.
				Label label = (Label) courseAdapter.getItem(position);
				showCourseResultDialog(label);
			}
		});
	}
}
