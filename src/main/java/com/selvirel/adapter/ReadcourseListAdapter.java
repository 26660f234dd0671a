/*
 * Binds a RecyclerView to the public readcourselist, one inflated row per Caption with its text
 * shown as the row title.
 */
package com.selvirel.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvirel.R;
import com.selvirel.entity.Caption;

import java.util.List;

/**
 * Shows one row per entry in readcourselist, titled with the entry's getText().
 */
public class ReadcourseListAdapter extends RecyclerView.Adapter<ReadcourseListAdapter.ItemViewHolder>{
    /**
     * Must be assigned before the RecyclerView asks for getItemCount, because both the count and
     * binding read it directly.
     */
    public List<Caption> readcourselist = null;

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.readcourse_list_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // With a non-empty list, position comes from getItemCount and so stays in range.
        if (readcourselist.size() > 0){
            Caption course = readcourselist.get(position);
            holder.title.setText(course.getText());
        }
    }

    @Override
    public int getItemCount() {
        return readcourselist.size();
    }

    /**
     * Looks up the icon and title views once per inflated row, so rebinding skips findViewById.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder{

        ImageView icon;
        TextView title;

        public ItemViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.readcourse_list_item_iv);
            title = itemView.findViewById(R.id.readcourse_list_item_title);
        }
    }
}
