/*
 * ContentFragment with no content: its current position is always 0 and its contents are null.
 */
package com.selvirel.view;

import com.selvirel.entity.Content;

import java.util.List;

public class EmptyListFragment extends ContentFragment {

	@Override
	public int getCurrentPosition() {
		return 0;
	}

	@Override
	public List<Content> getContents() {
		return null;
	}

}
