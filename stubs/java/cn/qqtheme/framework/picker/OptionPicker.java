package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the AndroidPicker option picker (cn.qqtheme.framework.picker.OptionPicker) that
 * activity/YHSchoolRegActivity uses: a bottom dialog with a top bar (cancel, title, done) over a
 * single-choice list of the options. Done hands the checked index and item to the listener.
 * The members carry the short names under which the app calls them.
 */
public class OptionPicker {

	/** The pick listener (onOptionPicked). */
	public interface a_2 {
		void c(int index, String item);
	}

	private final Activity activity;
	private final String[] items;
	private CharSequence cancelText = "Cancel";
	private CharSequence submitText = "OK";
	private CharSequence titleText = "";
	private int cancelTextColor = Color.BLACK;
	private int submitTextColor = Color.BLACK;
	private int titleTextColor = Color.BLACK;
	private int topBackgroundColor = Color.WHITE;
	private int topHeightDp = 40;
	private a_2 listener;

	public OptionPicker(Activity activity, String[] items) {
		this.activity = activity;
		this.items = items;
	}

	/** Cancel button text. */
	public void q(CharSequence text) {
		cancelText = text;
	}

	/** Cancel button text colour. */
	public void r(int color) {
		cancelTextColor = color;
	}

	/** Done button text. */
	public void s(CharSequence text) {
		submitText = text;
	}

	/** Done button text colour. */
	public void t(int color) {
		submitTextColor = color;
	}

	/** Title text. */
	public void u(CharSequence text) {
		titleText = text;
	}

	/** Title text colour. */
	public void v(int color) {
		titleTextColor = color;
	}

	/** Top bar background colour (the app sets white button texts on it). */
	public void w(int color) {
		topBackgroundColor = color;
	}

	/** Top bar height in dp. */
	public void x(int dp) {
		topHeightDp = dp;
	}

	/** Sets the pick listener. */
	public void I(a_2 listener) {
		this.listener = listener;
	}

	/** Shows the picker. */
	public void j() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout top = new LinearLayout(activity);
		top.setGravity(Gravity.CENTER_VERTICAL);
		top.setBackgroundColor(topBackgroundColor);
		TextView cancel = barText(cancelText, cancelTextColor);
		TextView title = barText(titleText, titleTextColor);
		title.setGravity(Gravity.CENTER);
		TextView submit = barText(submitText, submitTextColor);
		top.addView(cancel);
		top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		top.addView(submit);
		root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(topHeightDp)));

		final ListView list = new ListView(activity);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextColor(Color.BLACK);
				return view;
			}
		});
		if (items.length > 0) {
			list.setItemChecked(0, true);
		}
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				int index = list.getCheckedItemPosition();
				if (listener != null && index != AdapterView.INVALID_POSITION) {
					listener.c(index, items[index]);
				}
			}
		});

		dialog.setContentView(root);
		dialog.show();
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private TextView barText(CharSequence text, int color) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextColor(color);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.setPadding(dp(12), 0, dp(12), 0);
		return view;
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
	}
}
