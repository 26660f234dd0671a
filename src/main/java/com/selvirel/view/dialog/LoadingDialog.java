/*
 * Dialog with an icon and a text line; showing it starts a linear clockwise rotation on the icon,
 * and dismissing it clears that rotation half a second later through a Handler. create builds it
 * with the InitDialogTheme style and optional text. showLoadingDialog also makes it non-cancelable
 * and shows it only when given an Activity that is not finishing.
 */
package com.selvirel.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirel.R;

public class LoadingDialog extends Dialog {

	ImageView iconView;
	Animation rotateAnimation;
	TextView textView;

	protected LoadingDialog(Context context, int theme) {
		super(context, theme);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		setCancelable(true);
		setContentView(v);
		iconView = findViewById(R.id.loading_icon);
		textView = findViewById(R.id.loading_text);
		rotateAnimation = AnimationUtils.loadAnimation(context,
				R.anim.clockwise_rotate_animation);

		// Linear interpolation keeps the rotation at constant speed rather than easing in and out
		// on each turn.
		rotateAnimation.setInterpolator(new LinearInterpolator());
	}

	public static Dialog create(Context context, String text) {
		LoadingDialog dialog = new LoadingDialog(context, R.style.InitDialogTheme);
		// Empty or null text keeps the layout's default label.
		if (!TextUtils.isEmpty(text)) {
			dialog.setText(text);
		}
		return dialog;
	}

	private void clearIconAnimation() {
		// The Handler binds to the looper of the thread calling dismiss.
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				iconView.clearAnimation();
			}
		};
		handler.postDelayed(r, 500);
	}

	public static Dialog showLoadingDialog(Context context, String text) {
		Dialog dialog = create(context, text);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		// Any other context, including null, still gets a dialog back, just not shown.
		if (context != null && context instanceof Activity && !((Activity)context).isFinishing()) {
			dialog.show();
		}
		
		return dialog;
	}

	private void startIconAnimation() {
		iconView.startAnimation(rotateAnimation);
	}

	public void setText(String text) {
		// Null text is ignored rather than clearing the label.
		if (textView != null && text != null) {
			textView.setText(text);
		}

	}

	@Override
	public void dismiss() {
		
		super.dismiss();
		// Runs after the dismiss, so the icon keeps rotating for the 500 ms delay before its
		// animation is cleared.
		clearIconAnimation();
	}

	@Override
	public void show() {
		super.show();
		startIconAnimation();
	}

}
