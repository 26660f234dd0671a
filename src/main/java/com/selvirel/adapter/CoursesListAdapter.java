/*
 * Binds Course2 items to RecyclerView rows, each showing an image loaded through
 * ImageLoaderManager and a title. Callers assign the public courses list directly. getItemCount
 * reads it with no null check, so it must be set before the adapter is attached. A listener set
 * through setOnItemClickListener gets the row view and its current adapter position on tap.
 */
package com.selvirel.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvirel.R;
import com.selvirel.entity.Course2;
import com.selvirel.util.image.ImageLoaderManager;

import java.util.List;

public class CoursesListAdapter extends RecyclerView.Adapter<CoursesListAdapter.CoursesViewHolder> {

    public List<Course2> courses = null;

    @Override
    public int getItemCount() {
        return courses.size();
    }

    @Override
    public void onBindViewHolder(CoursesViewHolder holder, int position) {
        // Guards against binding when the list is empty.
        if(courses.isEmpty()){
            return;
        }

        Course2 course = courses.get(position);

        ImageLoaderManager.getInstance().displayImage(
                course.getImageUrl(), holder.thumbnail, R.drawable.app_logo, null);
        holder.title.setText(course.getTitle());

        // Rows bound before a listener is set keep no click handler until they are bound again.
        if(listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time instead of the bound position, so the
                    // reported index follows later inserts, removals or moves.
                    int adapterPosition = holder.getAdapterPosition();
                    listener.onItemClick(holder.itemView, adapterPosition);
                }
            });
        }
    }

    @Override
    public CoursesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.courses_list_item, parent, false);
        return new CoursesViewHolder(itemView);
    }

    // This interface implemented for handling click events of list items
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    @SuppressWarnings("WeakerAccess")
    class CoursesViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;

        public CoursesViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.courses_list_item_iv);
            title = itemView.findViewById(R.id.courses_list_item_title);
        }
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }
}
