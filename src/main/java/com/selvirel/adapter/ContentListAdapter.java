/*
 * Serves displayList to a ListView by position: count, item and id (the position itself) all come
 * from that one list, and getItems returns it as well.
 */
package com.selvirel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selvirel.entity.Content;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示列表适配器基类：行数和行内容都取自 displayList（例如合并后的段落），
 * 子类在 getView 中画出每一行。
 */
public class ContentListAdapter extends BaseAdapter {

	protected Context context;
	protected List<Content> displayList = new ArrayList<Content>();

	public ContentListAdapter(Context context) {
		this.context = context;
	}

	public void setDisplayList(List<Content> displayList) {
		// A null argument becomes an empty list, so getCount returns 0 instead of failing; any
		// other list is kept by reference, not copied.
		this.displayList = displayList == null ? new ArrayList<Content>() : displayList;
	}

	public List<Content> getItems() {
		return displayList;
	}

	@Override
	public int getCount() {
		return displayList.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside 0 to getCount() - 1 throws from List.get.
		return displayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 子类自己生成行视图；这里原样返回传入的 convertView。
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}
}
