/*
 * Binds Caption items to a RecyclerView and shows each caption's text as a row title. lessons is a
 * public field that the caller sets directly before the view counts items, because getItemCount
 * reads its size. After changing the field, the caller must notify the adapter itself.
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

public class ReadCourseAdapter extends RecyclerView.Adapter<ReadCourseAdapter.ReadCourseHolder> {

	public List<Caption> lessons = null;

	@Override
	public int getItemCount() {
		return lessons.size();
	}

	@Override
	public void onBindViewHolder(ReadCourseHolder holder, int position) {
		if (lessons.size() > 0) {
			Caption item = lessons.get(position);
			holder.titleView.setText(item.getText());
		}
	}

	@Override
	public ReadCourseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating with the parent and false gives the row its layout params from the
		// RecyclerView without attaching it, since RecyclerView attaches rows itself.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.readcourse_list_item, parent, false);
		return new ReadCourseHolder(itemView);
	}

	class ReadCourseHolder extends RecyclerView.ViewHolder {
		TextView titleView;

		public ReadCourseHolder(View itemView) {
			super(itemView);
			@SuppressWarnings("unused")
			ImageView imageView = itemView.findViewById(R.id.readcourse_list_item_iv);
			this.titleView = itemView.findViewById(R.id.readcourse_list_item_title);
		}

	}
}
