/*
 * Base list adapter that serves ExtensiveItem rows by position, using the position itself as the
 * row id. Subclasses supply the row views and can use ViewHolder to cache a row's icon, title,
 * subtitle and action button.
 */
package com.selvirel.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirel.entity.ExtensiveItem;

import java.util.ArrayList;
import java.util.List;

public abstract class EntityListAdapter extends BaseAdapter {
    protected List<ExtensiveItem> items = new ArrayList<ExtensiveItem>();
    /**
     * Starts as the same list object as items, so additions through either field show in both
     * until one field is reassigned.
     */
    protected List<ExtensiveItem> pendingItems = items;


    /**
     * The context argument is not stored.
     */
    public EntityListAdapter(Context context) {
        super();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
        Button actionButton;
    }
}
