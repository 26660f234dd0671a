package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the youth Banner 1.x image loader (com.youth.banner.loader.ImageLoader): the app's
 * subclass shows one banner image (path as given to the banner) in the banner's ImageView.
 */
public abstract class ImageLoader {
	public abstract void displayImage(Context context, Object path, ImageView imageView);
}
