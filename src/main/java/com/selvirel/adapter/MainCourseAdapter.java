/*
 * Shows home-page course entries as rows with an image and a title. A row's image comes from
 * displayDrawableImage when the item's position value is positive. Otherwise it is loaded from a
 * remote cover address built from the item's image path, with a book cover as placeholder.
 * setCourses replaces the list and redraws.
 */
package com.selvirel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.ExtensiveItem;
import com.selvirel.util.image.ImageLoaderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页中设置的课程列表适配器
 *
 */
public class MainCourseAdapter extends BaseAdapter {

	private List<ExtensiveItem> courses = new ArrayList<>();
	private Context context = null;

	/**
	 * 构造器
	 * 
	 * @param context
	 */
	public MainCourseAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 设置数据
	 * 
	 * @param courses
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
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.main_course_item, null);
		}

		ExtensiveItem course = courses.get(position);

		ImageView image = view.findViewById(R.id.course_item_image);
		TextView text = view.findViewById(R.id.course_item_text);
		text.setText(course.getTitle());

		// A positive position value is passed straight to displayDrawableImage as the image
		// source. Zero or a negative value falls back to loading the remote cover.
		if (course.getPosition() > 0)
			ImageLoaderManager.getInstance().displayDrawableImage(course.getPosition(), image);
		else {
			String uri = "http://covers.example/" + course.getImageUrl();
			ImageLoaderManager.getInstance().displayImage(uri, image, R.drawable.book_cover, null);
		}

		return view;
	}
}
