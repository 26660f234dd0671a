/*
 * Keeps an ordered list of read views and a list of Content entries, and finds a text view by
 * substring. findViewContaining uses getTextViews to filter the views down to those reporting type
 * 1, casting each one to ReadTextView. It then returns the first of them, in list order, whose
 * data contains the given text.
 */
package com.selvirel.entity;

import android.text.TextUtils;

import com.selvirel.view.readview.ReadTextView;
import com.selvirel.view.readview.ReadView;

import java.util.LinkedList;

public class ReadState{
	private LinkedList<ReadView> views = new LinkedList<ReadView>();
	private LinkedList<Content> contents = new LinkedList<Content>();

	// Collects the text views (type 1); null when there are no views at all.
	private LinkedList<ReadTextView> getTextViews() {
		if (views != null && !views.isEmpty()) {
			LinkedList<ReadTextView> textViews = new LinkedList<ReadTextView>();
			for (ReadView view : views) {
				// The cast relies on every view that reports type 1 being a ReadTextView; any
				// other class would throw ClassCastException here.
				if (view.getType() == 1) {
					textViews.add((ReadTextView) view);
				}
			}
			return textViews;
		}
		return null;
	} 
	
	/**
	 * Both setDescription and setTitle ignore their argument and do nothing.
	 */
	public void setDescription(String description){ }
	
	public void setTitle(String title){ }

	public ReadTextView findViewContaining(String text) {
		// TextUtils.isEmpty treats both null and an empty string as empty, so neither matches any
		// view.
		if (TextUtils.isEmpty(text))
			return null; 
		LinkedList<ReadTextView> textViews = getTextViews();
		if (textViews == null)
			return null;
		for (ReadTextView textView : textViews) {
			String content = textView.getData();
			// A plain case-sensitive substring test; the first hit wins even if later views also
			// contain the text.
			if(content.contains(text))
				return textView;
		} 
		return null;
	}

	/**
	 * Returned live. Nothing in this class reads contents, so callers fill and use it themselves.
	 */
	public LinkedList<Content> getContents() {
		return contents;
	}

	public LinkedList<ReadView> getViews() {
		return views;
	}
}
