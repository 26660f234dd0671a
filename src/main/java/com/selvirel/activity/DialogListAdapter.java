/*
 * Supplies a string array to a list view, one row per entry, inflating dialog_list_item only when
 * no recycled row is passed in and writing the entry into its text view. setItems replaces the
 * whole array and tells attached views to redraw.
 */
package com.selvirel.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvirel.R;

class DialogListAdapter extends BaseAdapter {
    /**
     * Starts as an empty array, so getCount returns zero before setItems is first called.
     */
    private String[] items = new String[]{};

    private Context context;
    public DialogListAdapter(Context context){
        this.context = context;
    }

    public void setItems(String[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(null == convertView){
            convertView = LayoutInflater.from(context).inflate(R.layout.dialog_list_item, parent, false);
        }

        ((TextView)convertView.findViewById(R.id.list_item_text)).setText(items[position]);
        return convertView;
    }
}
