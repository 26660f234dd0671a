package com.youth.banner.listener;

/**
 * Stand-in for the youth Banner 1.x click listener (com.youth.banner.listener.OnBannerListener):
 * gets the position of the banner image that was tapped.
 */
public interface OnBannerListener {
	void OnBannerClick(int position);
}
