/*
 * Builds and shows two kinds of themed dialog for an Activity: a confirm dialog with optional
 * title, content, OK and cancel buttons, and a list dialog of strings. Both report the user's
 * choice to the DialogCtrListener set through setListener, if there is one, and then dismiss
 * themselves. showExitDialog is the confirm dialog filled with the app's exit strings. Each show
 * method returns a dialog that is already showing.
 */
package com.selvirel.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogBuilder {

	/**
	 * Read at click time, so a listener set after a dialog is shown still gets that dialog's
	 * events.
	 */
	protected DialogCtrListener listener;

	/**
	 * Only the list dialog uses this; a touch outside cancels it without calling the listener.
	 */
	private Dialog createListDialog(Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = layoutInflater.inflate(
				R.layout.dialog_list_layout, null);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public Dialog showConfirmDialog(Activity activity,String title, String content,
			String affirm, String cancel) {
		final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = layoutInflater.inflate(R.layout.dialog_layout, null);
		dialog.setContentView(dialogView);
		TextView contentTV = null;
		Button cancelButton = null;
		Button okButton = null;

		TextView titleTV = dialogView.findViewById(R.id.txt_confirmdialog_title);
		contentTV = dialogView.findViewById(R.id.text_content);

		cancelButton = dialogView.findViewById(R.id.dialog_button_cancel);
		// Looked up through the dialog rather than dialogView; both search the content view set
		// just above.
		okButton = dialog.findViewById(R.id.dialog_button_ok);

		// An empty or null title or content keeps the layout's default text.
		if (!TextUtils.isEmpty(title)){
			titleTV.setText(title);
		}
		if (!TextUtils.isEmpty(content)) {
			contentTV.setText(content);
		}
		// An empty or null label hides its button, e.g. passing null for cancel gives a dialog
		// with only the OK button.
		if (TextUtils.isEmpty(affirm)) {
			okButton.setVisibility(View.GONE);
		} else {
			okButton.setVisibility(View.VISIBLE);
			okButton.setText(affirm);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onConfirm();
					}
					dialog.dismiss();
				}
			});
		}
		if (TextUtils.isEmpty(cancel)) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setText(cancel);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onCancel();
					}
					dialog.dismiss();
				}
			});
		}
		dialog.show();
		return dialog;
	}

	public Dialog showExitDialog(Activity activity) {
		// Every argument comes from string resources, so both buttons are shown.
		return showConfirmDialog(activity,activity.getString(R.string.title_exit),activity.getString(R.string.sure_exit),
				activity.getString(R.string.ok), activity.getString(R.string.cancel));
	}

	public Dialog showListDialog(Activity activity, String[] contents) {
		final Dialog dialog = createListDialog(activity);
		ListView contentLV = null;
		contentLV = dialog.findViewById(R.id.list_content);

		contentLV.setVisibility(View.VISIBLE);

		List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
		// Each entry becomes a map under the key text, which DialogListAdapter reads; contents
		// must not be null.
		for (int i = 0; i < contents.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("text", contents[i]);
			list.add(map);
		}
		DialogListAdapter listAdapter = new DialogListAdapter(activity, list);
		listAdapter.onItemSelected(0);
		contentLV.setAdapter(listAdapter);
		contentLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (listener != null) {
					// position is the tapped row's index in contents.
					listener.onItemSelected(position);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * Replaces any earlier listener; null turns the callbacks off, since every call site checks
	 * for null.
	 */
	public void setListener(DialogCtrListener listener) {
		this.listener = listener;
	}


	/**
	 * Confirm and cancel come from the confirm dialog's buttons, item selection from a row tap in
	 * the list dialog.
	 */
	public interface DialogCtrListener {

		public void onConfirm();

		public void onCancel();

		public void onItemSelected(int position);
	}

}
