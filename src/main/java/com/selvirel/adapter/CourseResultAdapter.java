/*
 * Binds a list of TextPair results to ListView rows, showing only each pair's first value in one
 * text view. The list must be given through setResults before the ListView asks for a count,
 * because results starts null and getCount reads its size. setResults does not call
 * notifyDataSetChanged, so the caller refreshes the list itself.
 */
package com.selvirel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.TextPair;

import java.util.List;

/**
 * 课程结果列表适配器
 *
 */
public class CourseResultAdapter extends BaseAdapter {

	private List<TextPair> results = null;
	private Context context = null;

	/**
	 * 构造器
	 * @param context
	 */
	public CourseResultAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 设置数据
	 * @param results
	 */
	public void setResults(List<TextPair> results) {
		this.results = results;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// A recycled row reuses the holder kept in its tag, so the findViewById lookup runs only
		// once for each inflated row.
		CourseResultHolder holder = null;
		if (view == null) {
			holder = new CourseResultHolder();
			view = LayoutInflater.from(context).inflate(R.layout.course_result_item, null);
			holder.nameView = view.findViewById(R.id.lesson_name_tv);
			view.setTag(holder);
		} else {
			holder = (CourseResultHolder) view.getTag();
		}

		if(results != null  && results.size()  > 0 ){ 
			holder.nameView.setText(results.get(position).getFirst());
		}
		return view;
	}
	
	class CourseResultHolder {
		TextView nameView;
	}
}
