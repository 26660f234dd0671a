/*
 * Lays its first child across the full inner width and the other visible children side by side to
 * its right, outside the row, then reveals them by scrolling the content left. It takes the touch
 * only after a horizontal move beats both the touch slop and the vertical move, then follows the
 * finger within 0..menu width. On release, a Scroller driven by computeScroll settles the row
 * fully open or fully closed.
 */
package com.selvirel.view.widget.zlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 可侧滑的列表行：第一个子视图铺满整行，其后的子视图（菜单）排在它右侧、在行外。
 * 允许侧滑时（setSlide(true)）横向拖动把行向左推开最多菜单的宽度，松手后按拖过的
 * 距离展开或收回；不允许时行保持收回。
 */
public class SllideLayout extends FrameLayout {

	private final Scroller scroller;
	private final int touchSlop;
	private boolean slideEnabled = true;
	private boolean dragging = false;
	private float downX, downY, lastX;

	public SllideLayout(Context context) {
		this(context, null);
	}

	public SllideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 打开或关闭侧滑；关闭时立即收回。
	 */
	public void setSlide(boolean slide) {
		slideEnabled = slide;
		if (!slide) {
			scroller.forceFinished(true);
			scrollTo(0, 0);
		}
	}

	private int menuWidth() {
		int width = 0;
		// Starts at 1 because child 0 is the row content. Only measured widths count, so the
		// result is 0 before the first measure.
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				width += child.getMeasuredWidth();
			}
		}
		return width;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// The row content takes the inner width; menus keep their measured width and start
			// where the previous child ends.
			int childWidth = i == 0 ? right - left - getPaddingLeft() - getPaddingRight() : child.getMeasuredWidth();
			child.layout(x, getPaddingTop(), x + childWidth, getPaddingTop() + child.getMeasuredHeight());
			x += childWidth;
		}
	}

	/**
	 * 横向移动超过触摸阈值且大于纵向移动时开始拖动。
	 */
	private boolean startDrag(MotionEvent ev) {
		if (!slideEnabled || menuWidth() == 0) {
			return false;
		}
		float dx = Math.abs(ev.getX() - downX);
		if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
			dragging = true;
			lastX = ev.getX();
			// Stops the parent list from taking the gesture as a vertical scroll.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDrag(ev);
			break;
		}
		// Returns true only once dragging has started, so taps reach the row's children until a
		// sideways drag begins.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Handles touches that no child consumed; these reach this view directly rather than
		// through interception.
		if (!dragging && ev.getAction() == MotionEvent.ACTION_MOVE && startDrag(ev)) {
			// 拖动开始后取消本行的按下状态，松手时不再当作点击
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Moving the finger 30 px left raises scrollX by 30; the clamp keeps it between closed
			// (0) and fully open (menu width).
			int target = (int) (getScrollX() + lastX - ev.getX());
			scrollTo(Math.max(0, Math.min(menuWidth(), target)), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// With a 200 px menu, releasing at 120 snaps open to 200, and releasing at 80 snaps
			// closed to 0.
			int end = getScrollX() > menuWidth() / 2 ? menuWidth() : 0;
			scroller.startScroll(getScrollX(), 0, end - getScrollX(), 0);
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			// Keeps redrawing until the Scroller finishes, moving to the Scroller's next position
			// on each frame.
			postInvalidate();
		}
	}
}
