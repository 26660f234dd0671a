/*
 * Shows a lesson's listening text as a list of merged segments and highlights the phrase being
 * spoken. Content comes from a local file when its MD5 matches the intent's value; otherwise it is
 * fetched through ServiceLauncher and delivered to SpreakPageDataReceiver. Both paths end in
 * showContent, which keeps the raw items and displays the merged segments. SpreakActivity drives
 * it through OnActivityToFragmentListener: onTitleChanged sets the highlight keyword and
 * onTabChanged scrolls the list. getCurrentPosition steps through the segments and maps each one
 * to a raw item index.
 */
package com.selvirel.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.activity.SpreakActivity;
import com.selvirel.adapter.ContentListAdapter;
import com.selvirel.entity.Content;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.ContentParser;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.WeakRefResultReceiver;

import java.util.ArrayList;
import java.util.List;

public class SpreakListenFragment extends ContentFragment implements OnActivityToFragmentListener {

	private ListView listView;
	private SpreakItemAdapter adapter;

	/**
	 * Receives the response to fetchContentFromServer. Only result code 200 is handled; its
	 * response string goes to the same ContentParser.parseContentXml call that loadFromIntent uses
	 * with a file path.
	 */
	private static class SpreakPageDataReceiver extends WeakRefResultReceiver<SpreakListenFragment> {
		public SpreakPageDataReceiver(SpreakListenFragment fragment, Handler handler) {
			super(fragment, handler);
		}

		@Override
		protected void handleResult(SpreakListenFragment fragment, int resultCode, Bundle resultData) {
			switch (resultCode) {
			case 200: {
				String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
				SelvirelLog.debug("SpreakListenFragment", "requst xat onReceiveResult result:" + result);
				List<Content> contents = ContentParser.parseContentXml(fragment.getActivity(), result);
				fragment.showContent(contents);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Reads the URLs from the host's intent. The local path derived from xatUrl is parsed directly
	 * only when its MD5 matches spreak_xat_url_md5. Any mismatch falls back to a network fetch.
	 */
	private void loadFromIntent() {
		Intent data = getActivity().getIntent();
		if (data == null) {
			return;
		}
		String lesUrl = data.getStringExtra("spreak_les_url");
		String isbUrl = data.getStringExtra("spreak_isb_url");
		String xatUrl = data.getStringExtra("spreak_xat_url");
		String md5 = data.getStringExtra("spreak_xat_url_md5");
		SelvirelLog.debug("SpreakListenFragment", "lesUrl:" + lesUrl + " ,isbUrl:" + isbUrl + " ,xatUrl:" + xatUrl);

		String xatPath = buildLocalPath(xatUrl);
		if (FileUtils.isFileMd5Match(xatPath, md5)) {
			List<Content> contents = ContentParser.parseContentXml(getActivity(), xatPath);
			showContent(contents);
		} else {
			fetchContentFromServer(xatUrl);
		}
	}

	/**
	 * @description 合并后的显示,每次显示合并后的一段内容文本
	 */
	private List<Content> mergeSegments(List<Content> list) {
		List<Content> result = new ArrayList<Content>();
		if (list == null || list.size() == 0) {
			return result;
		}

		Content mergedItem = null;
		for (int i = 0; i < list.size(); i++) {
			Content item = list.get(i);
			if (mergedItem == null) {
				mergedItem = Content.copyOf(item);
			} else {
				if (item.getTitle().startsWith("[")) { // 新的一段内容，且上一段内容已经合并完成
					result.add(mergedItem);
					mergedItem = Content.copyOf(item);
				} else {
					mergedItem.setTitle(mergedItem.getTitle() + item.getTitle());
					mergedItem.setText(mergedItem.getText() + item.getText());
				}
			}
			if (i == list.size() - 1) { // 最后一段内容
				result.add(mergedItem);
			}
		}
		return result;
	}


	private void fetchContentFromServer(String xatUrl) {
		// xatUrl is appended to a fixed base address; new Handler() is bound to the looper of the
		// calling thread, here the UI thread via onCreateView.
		String url = "http://lessons.service.example/" + xatUrl;
    	ServiceLauncher.getSpeakPageData(getActivity(), url, new SpreakPageDataReceiver(this, new Handler()));
	}

	/**
	 * Does nothing until onCreateView creates the adapter. The raw list is kept for getContents
	 * and position matching, while the rows show the merged list.
	 */
	public void showContent(List<Content> contents) {
		if (adapter != null) {
			adapter.setItems(contents); // KEEP ITEM
			List<Content> mergedList = mergeSegments(contents); // 不会改变contents内容
			adapter.setDisplayList(mergedList); // TO DISPLAY
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds two lists. items is the raw list from setItems, and displayList is the merged list
	 * inherited from ContentListAdapter. Rows are drawn from displayList, while
	 * findCurrentPosition returns indexes into items.
	 */
	class SpreakItemAdapter extends ContentListAdapter {

		private List<Content> items;
		private String keyword;
		/**
		 * Index of the next displayList segment that findCurrentPosition will match.
		 */
		private int matchIndex = 0;

		public SpreakItemAdapter(Context context, ListView listView) {
			super(context);
		}

		@Override
		public List<Content> getItems() {
			return items;
		}

		/**
		 * Each call moves on by one segment. The first call returns 0. Later calls return the
		 * index of the first raw item whose title is contained in the next segment's title. Past
		 * the last segment, or when nothing matches, it resets and returns 0. With the
		 * mergeSegments example, calls return 0, 2, 0, then 0, 2 again.
		 */
		public int findCurrentPosition() {
			if (matchIndex <= 0) {
				matchIndex ++;
				return 0;
			} else if (matchIndex >= displayList.size()) {
				matchIndex = 0;
				return 0;
			}

			Content c = displayList.get(matchIndex);
			String title = c.getTitle();
			for (int i = 0; i < items.size(); i++) {
				Content con = items.get(i);
				if (title.contains(con.getTitle())) {
					matchIndex ++;
					return i;
				}
			}
			matchIndex = 0;
			return 0;
		}

		/**
		 * Redraws every row so that getView applies the new highlight.
		 */
		public void setKeyword(String keyword) {
			this.keyword = keyword;
			notifyDataSetChanged();
		}

		public void setItems(List<Content> items) {
			this.items = items;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			super.getView(position, contentView, parent);

			if (contentView == null) {
				contentView = LayoutInflater.from(context).inflate(R.layout.spreak_listen_fragment_item, null);
			}
			TextView tv = contentView.findViewById(R.id.spreak_listen_content);
			tv.setText(displayList.get(position).getTitle());
			highlightKeyword(tv);
			return contentView;
		}

		/**
		 * Only the first occurrence of keyword in the row text is coloured; rows without it get
		 * the same text back without spans.
		 */
		private void highlightKeyword(TextView tv) {
			String source = tv.getText().toString();
			if (TextUtils.isEmpty(source) || TextUtils.isEmpty(keyword)) {
				return;
			}

			SpannableString ss = new SpannableString(source);
			if (source.contains(keyword)) {
				int start = source.indexOf(keyword);
				int end = start + keyword.length();
				ForegroundColorSpan span = new ForegroundColorSpan(SpreakListenFragment.this.getResources().getColor(R.color.green));
				ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tv.setText(ss);
		}

	}

	@Override
	public void onRefresh() {
	}

	@Override
	public int getCurrentPosition() {
		if (adapter == null) {
			return 0;
		}
		return adapter.findCurrentPosition();
	}

	@Override
	public List<Content> getContents() {
		// Returns the raw, unmerged items, which stay null until showContent has run.
		return adapter.getItems();
	}

	@Override
	public void setLoading(boolean loading) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.spreak_listen_fragment, null);

		listView = rootView.findViewById(R.id.spreak_listen_lv);
		// The adapter must exist before loadFromIntent, because showContent ignores content while
		// adapter is null.
		adapter = new SpreakItemAdapter(getActivity(), listView);
		listView.setAdapter(adapter);
		loadFromIntent();
		((SpreakActivity)getActivity()).setListenListener(this);
		return rootView;
	}

	@Override
	public void onTabChanged(int position) {
		// position is a row of the merged display list.
		listView.smoothScrollToPosition(position);
	}

	@Override
	public void onTitleChanged(String title) {
		// Strips a leading label up to "]:" before highlighting, so "[A]:hello" becomes "hello". A
		// title without "]:", or with it at index 0, is used whole.
		if (adapter != null && !TextUtils.isEmpty(title)) {
			int start = title.indexOf("]:");
			if (start > 0) {
				int end = title.length();
				title = title.substring(start+2, end);
			}
			adapter.setKeyword(title);
		}
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onStateChanged(int position) {
	}
	
	@Override
	public void onItemSelected(int mode) {
	}

	@Override
	public String getStringValue(String rawData, int time) {
		return null;
	}
}
