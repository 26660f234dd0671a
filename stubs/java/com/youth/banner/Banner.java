package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the youth Banner 1.x view (com.youth.banner.Banner) on view/HomeFragment's page: it
 * shows one image at a time through the app's ImageLoader, with the image's title and a row of
 * dots below, moves to the next image every delay once started, and reports a tap with the
 * position to the OnBannerListener.
 */
public class Banner extends FrameLayout implements Runnable {
	/** Style with dots and title (the one the app sets); any other style shows the dots only. */
	private static final int STYLE_DOTS_TITLE = 4;
	/** Dots position: centred (the one the app sets); any other value puts them at the right. */
	private static final int DOTS_CENTER = 6;

	private final ImageView imageView;
	private final TextView titleView;
	private final TextView dotsView;
	private List<?> images = new ArrayList<Object>();
	private List<String> titles = new ArrayList<String>();
	private ImageLoader loader;
	private OnBannerListener listener;
	private int style = STYLE_DOTS_TITLE;
	private int delayMs = 2000;
	private int position;
	private boolean started;

	public Banner(Context context) {
		this(context, null);
	}

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setBackgroundColor(0x80000000);
		titleView.setPadding(16, 8, 16, 8);
		addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		dotsView = new TextView(context);
		dotsView.setTextColor(Color.WHITE);
		dotsView.setPadding(16, 8, 16, 8);
		addView(dotsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && !images.isEmpty()) {
					listener.OnBannerClick(position);
				}
			}
		});
	}

	/** Banner style. */
	public void setBannerStyle(int style) {
		this.style = style;
	}

	/** Images, one entry a page, handed to the ImageLoader as they are. */
	public void setImages(List<?> images) {
		this.images = images;
	}

	/** Titles, by position. */
	public void setBannerTitles(List<String> titles) {
		this.titles = titles;
	}

	/** Image loader. */
	public void setImageLoader(ImageLoader loader) {
		this.loader = loader;
	}

	/** Time each image stays, in ms. */
	public void setDelayTime(int delayMs) {
		this.delayMs = delayMs;
	}

	/** Position of the dots. */
	public void setIndicatorGravity(int gravity) {
		((LayoutParams) dotsView.getLayoutParams()).gravity =
				Gravity.BOTTOM | (gravity == DOTS_CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.END);
		dotsView.requestLayout();
	}

	/** Tap listener. */
	public void setOnBannerListener(OnBannerListener listener) {
		this.listener = listener;
	}

	/** Starts: shows the first image and cycles through the others. */
	public void start() {
		removeCallbacks(this);
		started = true;
		position = 0;
		show();
		schedule();
	}

	@Override
	public void run() {
		position = (position + 1) % images.size();
		show();
		schedule();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		schedule();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(this);
		super.onDetachedFromWindow();
	}

	private void schedule() {
		removeCallbacks(this);
		if (started && images.size() > 1) {
			postDelayed(this, delayMs);
		}
	}

	private void show() {
		if (images.isEmpty()) {
			return;
		}
		if (loader != null) {
			loader.displayImage(getContext(), images.get(position), imageView);
		}
		boolean showTitle = style == STYLE_DOTS_TITLE && position < titles.size();
		titleView.setText(showTitle ? titles.get(position) : "");
		titleView.setVisibility(showTitle ? VISIBLE : GONE);
		StringBuilder dots = new StringBuilder();
		for (int i = 0; i < images.size(); i++) {
			dots.append(i == position ? '\u25CF' : '\u25CB');
		}
		dotsView.setText(dots);
	}
}
