/*
 * Binds SpokenCourse items to RecyclerView rows showing nickname and motto, inflated from
 * spoken_coursepkg_item. The public items list is assigned by callers, and getItemCount reads it
 * with no null check, so it must be set before the adapter is attached. Taps reach the listener
 * set through setOnItemClickListener as the row view plus its current adapter position.
 */
package com.selvirel.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvirel.R;
import com.selvirel.entity.SpokenCourse;

import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.SpokenViewHolder> {

    public List<SpokenCourse> items = null;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SpokenViewHolder holder, int position) {
        // Returns early when there is nothing to bind.
        if (items.size()<=0) {
            return;
        }
        SpokenCourse spokenCourse = items.get(position);
        holder.nickname.setText(spokenCourse.getNickname());
        holder.motto.setText(spokenCourse.getMotto());

        // Only rows bound after setOnItemClickListener get a click handler.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's position at click time, so the index stays right after
                    // items shift.
                    int adapterPosition = holder.getAdapterPosition();
                    listener.onItemClick(holder.itemView, adapterPosition);
                }
            });
        }
    }

    @Override
    public SpokenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.spoken_coursepkg_item, parent, false);
        return new SpokenViewHolder(itemView);
    }

    // This interface implemented for handling click events of list items
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    @SuppressWarnings("WeakerAccess")
    class SpokenViewHolder extends RecyclerView.ViewHolder {
        TextView nickname;
        TextView motto;

        public SpokenViewHolder(View itemView) {
            super(itemView);
            nickname = itemView.findViewById(R.id.tv_nickname);
            motto = itemView.findViewById(R.id.tv_motto);
        }
    }
}
