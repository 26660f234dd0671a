/*
 * Every constructor adds a refresh hint header and a load-more hint footer. They are toggled by
 * setting their height to 0 and hiding them, not by removing them, so the header stays in place
 * and list positions stay offset by one. The header starts shown and the footer hidden.
 */
package com.selvirel.view.widget.zlist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 带下拉刷新头部和上拉加载底部的 ListView。头部视图在构造时加入且只有一个，
 * 所以列表回调里的 position 比适配器位置多 1。关闭刷新或加载时对应的提示高度为 0。
 */
public class ZListView extends ListView {

	private TextView headerView;
	private TextView footerView;

	public ZListView(Context context) {
		super(context);
		initView(context);
	}

	public ZListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ZListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		headerView = createHintView(context, "下拉刷新");
		// Not selectable, so tapping the hint is not an item click. It is added before any adapter
		// is set.
		addHeaderView(headerView, null, false);
		footerView = createHintView(context, "加载更多");
		addFooterView(footerView, null, false);
		setPullLoadEnable(false);
	}

	private TextView createHintView(Context context, String hint) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setText(hint);
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		return view;
	}

	private void showHintView(TextView view, boolean show) {
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
		// Height 0 keeps the view in the list while it takes no space; INVISIBLE alone would still
		// reserve its height.
		params.height = show ? AbsListView.LayoutParams.WRAP_CONTENT : 0;
		view.setLayoutParams(params);
		view.setVisibility(show ? VISIBLE : INVISIBLE);
	}

	/**
	 * 是否显示下拉刷新头部。
	 */
	public void setPullRefreshEnable(boolean enable) {
		showHintView(headerView, enable);
	}

	/**
	 * 是否显示上拉加载底部。
	 */
	public void setPullLoadEnable(boolean enable) {
		showHintView(footerView, enable);
	}
}
