/*
 * Lists the reading packages of one course, filters them as the user types, and records a tapped
 * package as the user's course in the package content provider. baseTag, taken from the
 * COURSE_NAME extra, serves both as the cache file name under the root dir and as the suffix of
 * the download URL. When the cache is used, missing cover images are requested by broadcast.
 * Otherwise ReadPackageReceiver fills courses and the adapter once the download arrives. Clicks
 * are resolved through the adapter, which does the filtering.
 */
package com.selvirel.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.adapter.TotalCourseAdapter;
import com.selvirel.db.DbColumns;
import com.selvirel.entity.ExtensiveItem;
import com.selvirel.entity.Session;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.Md5Util;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.XmlParseUtil;

import java.io.File;
import java.util.List;

/**
 * Lists the reading packages of the course named by the COURSE_NAME extra. A cached file under the
 * root dir is used when it matches; otherwise the file is deleted and the service downloads the
 * package list again under that name.
 */
public class TotalReadCourseActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = TotalReadCourseActivity.class.getCanonicalName();

	private TotalCourseAdapter listAdapter;
    private EditText searchEditText;
	private List<ExtensiveItem> courses;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_total_read_course);

		// baseTag is inherited from BaseActivity. Every path and URL built below depends on it
		// being set here first.
		baseTag = getIntent().getStringExtra("COURSE_NAME");
		
		TextView pageName = findViewById(R.id.page_name_tv);
		// The title joins the institution name and the read_appreciate string with a hyphen, so
		// values A and B give "A-B".
		pageName.setText(String.format("%s-%s", AppUtils.getInstitutionName(TotalReadCourseActivity.this), getString(R.string.read_appreciate)));
		searchEditText = findViewById(R.id.search_course_et);
		
		findViewById(R.id.navigation_layout).setOnClickListener(this);
		ListView listView = findViewById(R.id.total_read_course_lv);
		listAdapter = new TotalCourseAdapter(this, listView);
		listAdapter.setSelectable(true);
		String path = FileUtils.getRootDir() + "/" + baseTag;
		String md5FileName = Md5Util.getFileMd5(path);
		// the cached package file is used only when its MD5 matches the current account
		if(FileUtils.isFileExists(path) && !TextUtils.isEmpty(md5FileName)
				&& md5FileName.equals(Session.getInstance().getAccount())) {
			courses = XmlParseUtil.parsePackageList(this, path);
			listAdapter.setCourses(courses);
			// Missing cover images are requested only on this cached path.
			downloadMissingImages(courses);
		} else {
			// A stale or mismatched file is removed first. The download written under baseTag then
			// replaces it, and the next visit can pass the cache check.
			File file = new File(path);
			if(file.exists()) {
				file.delete();
			}
			showLoadingDialog();
			// The URL is the data host plus baseTag, and the file is saved under baseTag, the same
			// name the cache check above reads.
			ServiceLauncher.getSpeakPackageAllData(this, "http://data.readapp.example/" + baseTag, baseTag, new ReadPackageReceiver(this, new Handler()));
		}
		// The adapter is attached after either branch. In the download branch it stays empty until
		// ReadPackageReceiver fills it.
		listView.setAdapter(listAdapter);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The whole current text is passed on each change, not just the changed part.
				listAdapter.filter(searchEditText.getText().toString());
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
				// The row is taken from the adapter rather than the courses field, so the position
				// matches the adapter's current, possibly filtered, rows.
				ExtensiveItem course = (ExtensiveItem) listAdapter.getItem(position);
				onCourseSelected(course);
				saveCourseToDb(course);
			}
		});
	}

    private void onCourseSelected(ExtensiveItem course) {
    }

    private static class ReadPackageReceiver extends WeakRefResultReceiver<TotalReadCourseActivity> {

        ReadPackageReceiver(TotalReadCourseActivity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        protected void handleResult(TotalReadCourseActivity activity, int resultCode, Bundle resultData) {
            activity.dismissLoadingDialog();
            // The parse result is assigned to courses inside the condition, so the adapter is only
            // updated on a 200 with a parseable file. The dialog is dismissed in every case.
            if(resultCode == 200 && (activity.courses = XmlParseUtil.parsePackageList(activity, resultData.getString("com.selvirel.activity.RESPONSE_RESULT"))) != null) {
                activity.listAdapter.setCourses(activity.courses);
            }
        }
    }

	/**
	 * Asks by broadcast for each package cover whose file is not yet under the root dir. Files
	 * already present are skipped, so repeated visits only request what is missing.
	 */
	private void downloadMissingImages(List<ExtensiveItem> courses) {
        for(ExtensiveItem course : courses) {
            String pngPath = FileUtils.getRootDir() + "/" + course.getImageUrl();
            if(!FileUtils.isFileExists(pngPath)) {
                sendPathUrlBroadcast(course.getImageUrl());
            }
        }
    }

    private void sendPathUrlBroadcast(String pathUrl) {
        // The broadcast URL is the session token string followed by the image path, sent under
        // REQUEST_IP to whatever receiver handles the action.
        String url = Session.getInstance().getToken() + pathUrl;
        Intent intent = new Intent("com.selvirel.activity.REQUEST_ACTION_CONVER_PATH_URL");
        intent.putExtra("com.selvirel.activity.REQUEST_IP", url);
        sendBroadcast(intent);
    }
	
	private void sendMoreReadBroadcast(String courseName) {
	    String url = Session.getInstance().getToken() + courseName;
	    Intent intent = new Intent("com.selvirel.activity.TotalReadCourseActivity.REQUEST_ACTION_MORE_READ_PKG_URL");
	    intent.putExtra("com.selvirel.activity.REQUEST_IP", url);
	    sendBroadcast(intent);
	}

    /**
     * Records the package as one of the user's courses unless the query finds an existing row.
     * Read packages store pkg_type false, while TotalSpeakCourseActivity stores true for its
     * packages. The course id is stored as pkg_title.
     */
    private void saveCourseToDb(ExtensiveItem course) {
        ContentValues values = new ContentValues();
        ContentResolver cr = getContentResolver();
        String courseName = course.getId();
        Cursor cursor = null;
        try {
        	values.put("pkg_type", false);
        	values.put("pkg_is_load", course.isRead());
        	values.put("pkg_my_course", true);
        	values.put("pkg_png_path", course.getImageUrl());
        	values.put("pkg_title", courseName);
        	cursor = cr.query(DbColumns.PKG_URI, null, "pkg_title",
        			new String[] { courseName }, "_id desc");
        	// A null cursor is treated like an empty result, so the row is inserted.
        	if (cursor == null || !cursor.moveToNext()) {
        		Uri result = cr.insert(DbColumns.PKG_URI, values);
        		SelvirelLog.debug(TAG, "insert result=" + result);
        	}
        } finally {
        	// The cursor is closed even if the insert throws.
        	if (cursor != null) {
        		cursor.close();
        	}
        }
    }

    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navigation_layout:
			finish();
			break;
		}
	}

	
}
