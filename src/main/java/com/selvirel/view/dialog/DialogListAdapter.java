/*
 * Adapts a list of maps for a ListView: each row is inflated from dialog_item_layout, or reused
 * when the ListView passes one back, and shows the map's text entry.
 */
package com.selvirel.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvirel.R;

import java.util.List;
import java.util.Map;

public class DialogListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Context context = null;
	private List<? extends Map<String, ?>> items = null;

	public DialogListAdapter(Context context,
			List<? extends Map<String, ?>> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// A null or empty list counts as zero rows.
		if (items != null && items.size() > 0) {
			return items.size();
		} else {
			return 0;
		}
	}

	public Object getItem(int position) {
		if (items != null && items.size() > 0) {

			return items.get(position);
		} else {
			return null;
		}
	}

	/**
	 * The row index doubles as its id.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.dialog_item_layout, parent, false);
		}

		Map<String, ?> map = items.get(position);
		
		// A String is shown as is and an Integer is treated as a string resource id, e.g.
		// R.string.ok; any other type leaves the row's text unchanged, which on a reused row is
		// its earlier text.
		if (map.get("text") instanceof String) {
			((TextView) convertView.findViewById(R.id.list_text))
					.setText((String) map.get("text"));
		} else if (map.get("text") instanceof Integer) {
			((TextView) convertView.findViewById(R.id.list_text))
					.setText(((Integer) map.get("text")).intValue());
		}
		
		return convertView;
	}

	public void onItemSelected(int position) {

	}

}
