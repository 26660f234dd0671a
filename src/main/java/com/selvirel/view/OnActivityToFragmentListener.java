/*
 * Callbacks an activity calls on a fragment for back presses, loading, refresh, title, tab and
 * state changes.
 */
package com.selvirel.view;

public interface OnActivityToFragmentListener {

    void onBackPressed();

    void setLoading(boolean loading);

    void onRefresh();

    void onTitleChanged(String title);

    String getStringValue(String rawData, int time);

    void onTabChanged(int index);

    void onItemSelected(int mode);

	void onStateChanged(int position);

}
