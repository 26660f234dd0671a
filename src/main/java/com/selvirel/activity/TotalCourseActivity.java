/*
 * Shows the course packages from the remote service and lets the user drill into one: tapping a
 * package requests its courses and shows them in a dialog, and tapping a course there opens
 * LessonListActivity. onCreate clears the cached total_spreak.xml, starts the list download and
 * shows the loading dialog. SpreakPackageAllDataReceiver then parses the downloaded file into the
 * courses field and hands that same list to PackageListAdapter. The package click handler reads
 * courses by position, so it relies on the adapter and the field holding one list. The course
 * request follows the same pattern through SpreakItemDataReceiver and showCourseDialog.
 */
package com.selvirel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.CourseBrief;
import com.selvirel.entity.ExtensiveItem;
import com.selvirel.entity.Section;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.XmlParseUtil;
import com.selvirel.util.image.ImageLoaderManager;
import com.selvirel.util.AppUtils;
import com.selvirel.service.ServiceLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TotalCourseActivity extends BaseActivity {
	private ListView courseListView;
    private PackageListAdapter courseAdapter;
	
    /**
     * Null until the package list response parses. The adapter receives this same list, so a row
     * position is also an index here.
     */
    private List<ExtensiveItem> courses;
	private TextView pageNameTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_total_course);
		ImageView ivNavi = findViewById(R.id.navigation_iv);
		ivNavi.setImageResource(R.drawable.back);
		AppUtils.showShortToastRes(this, R.string.tip_loading);
		
		pageNameTv = findViewById(R.id.page_name_tv);
		pageNameTv.setText(R.string.total_course);
		
		findViewById(R.id.navigation_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		courseAdapter = new PackageListAdapter(this);
		courseListView = findViewById(R.id.total_course_view);
		courseListView.setAdapter(courseAdapter);
		courseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No click can arrive before courses is set, since the adapter starts empty and
				// only shows rows once the receiver has assigned the list.
				ExtensiveItem course = courses.get(position);
				requestCourseItems(course.getId());
			}
		});
		
		// Any earlier copy of the package list is deleted before the request, so this screen works
		// from a fresh download rather than a cached copy. TotalSpeakCourseActivity reads the same
		// file name as its cache.
		String path = FileUtils.getRootDir() + "/total_spreak.xml";
		File file = new File(path);
		if(file.exists()) {
			file.delete();
		}
		
		// SpreakPackageAllDataReceiver dismisses this dialog whatever the result code is.
		requestPackageList(baseTag);
		showLoadingDialog();
	}
 	
    
    /**
     * Asks the service to fetch the package list into total_spreak.xml. The result arrives in
     * SpreakPackageAllDataReceiver on the given Handler.
     */
    private void requestPackageList(String baseUrl) {
        String RequestIp = "http://data.service.example/mbservice.php?ac=package&op=list&f=mobile";
        String path = "total_spreak.xml";
        ServiceLauncher.getSpeakPackageAllData(TotalCourseActivity.this, RequestIp, path, new SpreakPackageAllDataReceiver(TotalCourseActivity.this, new Handler()));
    }
    
    /**
     * Turns the package list response into the courses field and the list rows.
     */
    private static class SpreakPackageAllDataReceiver extends WeakRefResultReceiver<TotalCourseActivity> {

        public SpreakPackageAllDataReceiver(TotalCourseActivity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        protected void handleResult(TotalCourseActivity totalCourseActivity, int resultCode, Bundle resultData) {
            totalCourseActivity.dismissLoadingDialog();
            // Any code other than 200 leaves the list empty. The loading dialog has already been
            // closed above, so it does not stay up on failure.
            if(resultCode != 200) {
                return;
            }
            
            // The RESPONSE_RESULT extra carries the path of the downloaded file, which
            // XmlParseUtil parses into ExtensiveItem entries. A null parse result leaves the
            // adapter's current list in place.
            String path = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
    		totalCourseActivity.courses = XmlParseUtil.parsePackageList(totalCourseActivity, path);
    		if(totalCourseActivity.courses != null)
    		totalCourseActivity.courseAdapter.setCourses(totalCourseActivity.courses);
        }
    }
	
	
	/**
	 * Binds ExtensiveItem packages to item_total_course rows, each showing a remote cover image
	 * and the title.
	 */
	class PackageListAdapter extends BaseAdapter {

		private Context context;
		private List<ExtensiveItem> courses;
		
		public PackageListAdapter(Context context) {
			super();
			this.context = context;
			// Starts with an empty list so getCount returns 0 and the list view can be attached
			// before any data has arrived.
			courses = new ArrayList<ExtensiveItem>();
		}

		/**
		 * Replaces the list reference rather than copying it. notifyDataSetChanged then makes the
		 * list view redraw its rows.
		 */
		public void setCourses(List<ExtensiveItem> courses) {
			this.courses = courses;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return courses.size();
		}

		@Override
		public Object getItem(int position) {
			return courses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is. Its image and text views are looked up again and
			// overwritten for each position.
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_total_course, null);
			}
			
			ImageView courseImage = convertView.findViewById(R.id.course_image);
			TextView courseName = convertView.findViewById(R.id.course_name);
			
			ExtensiveItem course = courses.get(position);
			
			ImageLoaderManager imageManager = ImageLoaderManager.getInstance();
			String imageUrl = "http://images.service.example/" + course.getImageUrl();
			imageManager.displayImage(imageUrl, courseImage, R.drawable.ic_launcher, null);
			
			courseName.setText(course.getTitle());
			
			return convertView;
		}
		
	}

	/**
	 * Requests the course list of one package by sending its id to the courses endpoint.
	 * SpreakItemDataReceiver handles the result. TotalSpeakCourseActivity also calls this for its
	 * own rows.
	 */
	protected void requestCourseItems(String packageId) {
        String RequestIp = "http://data.service.example/mbservice.php?ac=package&op=courses&f=mobile";
        ServiceLauncher.getSpeakCourseItem(TotalCourseActivity.this, RequestIp, packageId, new SpreakItemDataReceiver(TotalCourseActivity.this, new Handler()));
	}
	
    private static class SpreakItemDataReceiver extends WeakRefResultReceiver<TotalCourseActivity> {

        public SpreakItemDataReceiver(TotalCourseActivity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        protected void handleResult(TotalCourseActivity totalCourseActivity, int resultCode, Bundle resultData) {
            // No loading dialog is shown for this request, so a non-200 result just returns.
            if(resultCode != 200) {
                return;
            }
            
            // Unlike the package list, this response is read from RESPONSE_SAVE_PATH. A section
            // that fails to parse or has no items is only logged, so no dialog opens.
            String path = resultData.getString("com.selvirel.activity.RESPONSE_SAVE_PATH");
            Section section = XmlParseUtil.parseSpeakPackageItem(totalCourseActivity, path);
            if(section == null || section.getItems().isEmpty()) {
                SelvirelLog.debug("TotalCourseActivity", "get SpreakCourseItemData list is null");
                return;
            }
            
            totalCourseActivity.showCourseDialog(section);
        }
    }
	 
	 /**
	  * Builds a dialog listing the section's courses under its title. The click handler captures
	  * section and dialog, so a tap opens LessonListActivity for that course and then closes the
	  * dialog.
	  */
	 private void showCourseDialog(final Section section) {
		View view = getLayoutInflater().inflate(R.layout.course_result_list, null);
		TextView packageTitle = view.findViewById(R.id.package_title);
		packageTitle.setText(section.getTitle());
		
		final ListView courseListView = view.findViewById(R.id.course_lv);
		CourseItemAdapter adapter = new CourseItemAdapter(this);
		// Items must be set before the adapter is attached, because CourseItemAdapter.getCount
		// reads items.size() without a null check.
		adapter.setItems(section.getItems());
		courseListView.setAdapter(adapter);
		
		final Dialog dialog = new Dialog(this);
		dialog.setCanceledOnTouchOutside(true);
		// The title feature has to be requested before setContentView, because Android rejects
		// requestFeature once content has been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.show();
		
		courseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index section.getItems() directly, the same list given to the adapter.
				CourseBrief item = section.getItems().get(position);
				Intent intent = new Intent(TotalCourseActivity.this, LessonListActivity.class);
				intent.putExtra("COURSE_ID", item.getCourseId());
				intent.putExtra("COURSE_NAME", item.getCourseName());
				startActivity(intent);
				dialog.dismiss();
			}
		});
		
		
	}
	 
	 
	 /**
	  * Binds CourseBrief entries to course_result_item rows showing the course name. It never
	  * calls notifyDataSetChanged, so items are set once, before attaching.
	  */
	 class CourseItemAdapter extends BaseAdapter {
	        private Context context;
	        private List<CourseBrief> items;
	        
	        public CourseItemAdapter(Context ctx) {
	        	this.context = ctx;
	        }

	        public void setItems(List<CourseBrief> items) {
	            this.items = items;
	        }

	        @Override
	        public int getCount() {
	            return this.items.size();
	        }

	        @Override
	        public Object getItem(int index) {
	            return this.items.get(index);
	        }

	        @Override
	        public long getItemId(int index) {
	            return index;
	        }

	        @Override
	        public View getView(int index, View view, ViewGroup viewgroup) {
	            ViewHolder viewHolder = null;
	            // A new row gets a ViewHolder stored as its tag, so recycled rows skip the
	            // findViewById lookup.
	            if (view == null) {
	                viewHolder = new ViewHolder();
	                view = LayoutInflater.from(context).inflate(R.layout.course_result_item, null);
	                viewHolder.lessonNameView = view.findViewById(R.id.lesson_name_tv);
	                view.setTag(viewHolder);
	            } else {
	                viewHolder = (ViewHolder) view.getTag();
	            }

	            // With a null or empty list the row text is left unchanged.
	            if (this.items != null && this.items.size() > 0) {
	                CourseBrief item = this.items.get(index);
	                String name = item.getCourseName();
	                viewHolder.lessonNameView.setText(name);
	            }
	            
	            return view;
	        }

	        class ViewHolder {
	            TextView lessonNameView;
	        }
	    }
	
}
