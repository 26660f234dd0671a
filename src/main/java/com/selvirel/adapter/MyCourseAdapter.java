/*
 * Lists the user's courses with a title and an open button, and can filter them by title.
 * setCourses stores one list as both the shown items and pendingItems, the full set that filter
 * always starts from. A click on a row's button goes to the ListView's item click listener with
 * the header-offset position, so the screen handles it like a row click.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 我的课程适配器
 *
 */
public class MyCourseAdapter extends EntityListAdapter {

	private Context context = null;
	private ListView listView = null;
	private OnClickListener itemClickListener = null;

	/**
	 * 构造器
	 * 
	 * @param context
	 */
	public MyCourseAdapter(Context context, ListView listView) {
		super(context);
		this.context = context;
		this.listView = listView;

		itemClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position read back already includes the ListView's header count, as stored
				// in getView.
				int position = (Integer) view.getTag(view.getId());
				if (listView.getOnItemClickListener() != null)
					listView.getOnItemClickListener().onItemClick(listView, view, position, getItemId(position));
			}
		};
	}

	/**
	 * Empty text restores the full pendingItems. Otherwise only items whose title contains the text
	 * are kept, matched case-sensitively. Each call filters from pendingItems, not from the
	 * previous result.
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
	 * Both inherited fields point to the same list, so an empty filter later restores exactly this
	 * list.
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
			view = LayoutInflater.from(context).inflate(R.layout.my_course_item, null);
			holder.icon = view.findViewById(R.id.my_course_iv);
			holder.title = view.findViewById(R.id.my_course_name_tv);
			holder.subtitle = view.findViewById(R.id.my_course_time_tv);
			holder.actionButton = view.findViewById(R.id.my_course_states_btn);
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
			// Every row's button shows the same open label, whatever the course.
			holder.actionButton.setText(R.string.course_open);
		}

		return view;
	}
}
