/*
 * Shows the lesson's sentences in a ListView through YHLessonInfoAdapter1. onCreateView hands the
 * adapter the current contents and captionMode, and refresh copies them again and redraws. Set
 * both fields before the view is created, or call refresh afterwards.
 */
package com.selvirel.view.lessons;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvirel.R;
import com.selvirel.adapter.YHLessonInfoAdapter1;
import com.selvirel.entity.Content;

import java.util.ArrayList;
import java.util.List;

/**
 * 课例详情中部的句子列表：用 YHLessonInfoAdapter1 显示 contents。
 * captionMode 为字幕模式（0 关闭，1 英文，2 中文），改动 contents 或 captionMode 后调用 refresh()。
 */
public class YHLessonListsViewFragment extends Fragment {

	public List<Content> contents;
	public YHLessonInfoAdapter1 adapter;
	public int captionMode = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_yhlesson_lists_view, container, false);
		ListView listView = rootView.findViewById(R.id.fragment_yhlesson_lists_view_listview);
		adapter = new YHLessonInfoAdapter1(getActivity(), listView);
		// A null list becomes an empty one, so the adapter never gets null.
		adapter.items = contents != null ? contents : new ArrayList<Content>();
		adapter.displayMode = captionMode;
		listView.setAdapter(adapter);
		return rootView;
	}

	public void refresh() {
		// Before onCreateView there is no adapter; onCreateView then picks up the current values
		// itself.
		if (adapter == null) {
			return;
		}
		adapter.items = contents != null ? contents : new ArrayList<Content>();
		adapter.displayMode = captionMode;
		adapter.notifyDataSetChanged();
	}
}
