/*
 * Abstract base for fragments that report a current position and a list of Content. It holds a
 * callback to the host activity, set through setListener, and maps a download URL to a file path
 * in the directory from FileUtils.getSingleDir.
 */
package com.selvirel.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvirel.entity.Content;
import com.selvirel.util.FileUtils;

import java.util.List;

/**
 * 说明：ContentFragment类-展示fragment需要实现的
 */

public abstract class ContentFragment extends RootViewFragment {


	/**
	 * Subclasses supply their current position and content list.
	 */
	public abstract int getCurrentPosition();

	public abstract List<Content> getContents();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);


	}

    /**
     * Keeps the text after the last slash, e.g. a/b/book.txt gives book.txt; a URL with no slash
     * is used whole, since lastIndexOf returns -1.
     */
    protected String buildLocalPath(String url) {
        String bookName = url.substring(url.lastIndexOf("/") + 1);
        return FileUtils.getSingleDir() + "/" + bookName;
    }

    protected OnFragmentToActivityListener listener;

    public void setListener(OnFragmentToActivityListener listener) {
        this.listener = listener;
    }

}
