/*
 * Holds the Content rows of a list and serves them to a ListView by position: getCount, getItem
 * and getItemId all read the items list, and getItemId returns the position itself.
 * setSelectedPosition only asks for a redraw.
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
 * 句子列表适配器基类：保存 Content 列表，子类在 getView 中画出每一行并记下选中位置。
 */
public class BaseListAdapter extends BaseAdapter {

	protected Context context;
	protected List<Content> items = new ArrayList<Content>();

	public BaseListAdapter(Context context) {
		this.context = context;
	}

	public void setItems(List<Content> items) {
		// A null list becomes an empty one, so getCount never meets null; a non-null list is kept
		// by reference, so the caller's later edits show after the next redraw.
		this.items = items == null ? new ArrayList<Content>() : items;
	}

	public List<Content> getItems() {
		return items;
	}

	/**
	 * 选中行变了：刷新列表。
	 */
	public void setSelectedPosition(int position) {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside 0 to getCount() - 1 throws from List.get.
		return items.get(position);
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
