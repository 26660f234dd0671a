/*
 * Lists all courses with a title, an icon read from local storage and an open button, and can
 * filter them by title. setCourses keeps one list as both the shown items and the pendingItems
 * that filter starts from. A click on a row's button goes to the ListView's item click listener
 * with the header-offset position.
 */
package com.selvirel.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.ExtensiveItem;
import com.selvirel.util.FileUtils;
import com.selvirel.util.image.ImageLoaderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 全部课程适配器
 *
 */
public class TotalCourseAdapter extends EntityListAdapter {

	private Context context = null;
	private ListView listView = null;
	private OnClickListener itemClickListener = null;

	/**
	 * 构造器
	 * 
	 * @param context
	 */
	public TotalCourseAdapter(Context context, ListView listView) {
		super(context);
		this.context = context;
		this.listView = listView;

		itemClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (Integer) view.getTag(view.getId());
				if (listView.getOnItemClickListener() != null)
					listView.getOnItemClickListener().onItemClick(listView, view, position, getItemId(position));
			}
		};
	}

	/**
	 * Null or empty text restores pendingItems. Any other text keeps only titles that contain it,
	 * matched case-sensitively and always from pendingItems, so typing "ma" and then "mat" filters
	 * the full set each time.
	 */
	public void filter(String text) {
		if (TextUtils.isEmpty(text)) {
			items = pendingItems;
		} else {
			List<ExtensiveItem> matches = new ArrayList<>();
			for (ExtensiveItem item : pendingItems) {
				if (item.getTitle().contains(text))
					matches.add(item);
			}
			items = matches;
		}

		notifyDataSetChanged();
	}

	/**
	 * 设置数据
	 * 
	 * @param courses
	 */
	public void setCourses(List<ExtensiveItem> courses) {
		this.items = courses;
		this.pendingItems = courses;

		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;

		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.total_course_item, null);
			holder.icon = view.findViewById(R.id.total_course_iv);
			holder.title = view.findViewById(R.id.total_course_name_tv);
			holder.actionButton = view.findViewById(R.id.total_course_states_btn);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The tag and listener are set again on each bind because a recycled row can show a new
		// position. The header offset keeps the forwarded position in the ListView's numbering.
		holder.actionButton.setTag(holder.actionButton.getId(), listView.getHeaderViewsCount() + position);
		holder.actionButton.setOnClickListener(itemClickListener);

		if (items != null && items.size() > 0) {
			ExtensiveItem course = items.get(position);

			holder.title.setText(course.getTitle()); // 课程名称
			holder.actionButton.setText(R.string.course_open);

			// The icon path is the root directory from FileUtils, a slash and the item's image
			// path, with the launcher icon as placeholder. For example, an image path "a.png"
			// gives the root followed by "/a.png".
			String imagePath = FileUtils.getRootDir() + "/" + course.getImageUrl();
			ImageLoaderManager.getInstance().displayLocalImage(imagePath, holder.icon, R.drawable.ic_launcher, null);
		}

		return view;
	}

	public void setSelectable(boolean editable) {
		
	}
}
