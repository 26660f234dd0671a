/*
 * Switches between fragments in one container when the tab views inside a LinearLayout are
 * clicked. It slides the new fragment in and recolors the tab labels. The constructor adds only
 * the first fragment. Every other fragment is added on its first switch and afterwards only shown
 * or hidden. Listen clicks map to fragment index 0, read clicks to index 2, and any other clicked
 * view to index 1. currentIndex records the visible fragment and also picks the slide direction
 * for the next switch. An optional listener is told the chosen index after each switch.
 */
package com.selvirel.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.selvirel.R;
import com.selvirel.view.EmptyListFragment;

import java.util.LinkedList;

public class TabController implements View.OnClickListener {
    private FragmentActivity activity;
    private LinearLayout tabContainer;
    private LinkedList<Fragment> fragments;
    private int containerId;
    /**
     * Index of the fragment treated as visible; read by createSlideTransaction for direction and
     * by getCurrentFragment.
     */
    private int currentIndex = 0;

    private TextView listenTabText;
    private TextView readTabText;
    private View listenTabLine;
    private View readTabLine;

    public static class OnTabSelectedListener {
        public void onTabSelected(int position) {
            throw null;
        }
    }

    private OnTabSelectedListener tabSelectedListener;

    /**
     * The fragment list must be non-empty because element 0 is added at once, and tabContainer
     * must contain the listen and read tab views looked up below.
     */
    public TabController(FragmentActivity activity,
                         LinkedList<Fragment> fragments, int containerId,
                         LinearLayout tabContainer) {

        this.fragments = fragments;
        this.tabContainer = tabContainer;
        this.activity = activity;
        this.containerId = containerId;
        // Only the first fragment is placed in the container here; the rest are added lazily by
        // switchTab.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(containerId, fragments.get(0));
        transaction.commit();

        tabContainer.findViewById(R.id.tab_spreak_listen_layout).setOnClickListener(this);
        listenTabText = tabContainer.findViewById(R.id.tab_spreak_listen_text);

        tabContainer.findViewById(R.id.tab_spreak_read_layout).setOnClickListener(this);
        readTabText = tabContainer.findViewById(R.id.tab_spreak_read_text);

        listenTabLine = tabContainer.findViewById(R.id.tab_spreak_listen_line);
        readTabLine = tabContainer.findViewById(R.id.tab_spreak_read_line);

        // Starts with the listen tab highlighted, matching the fragment just added.
        updateTabColors(0);

    }


    /**
     * 创建带滑动动画的事务
     */
    private FragmentTransaction createSlideTransaction(int newIndex) {
        FragmentTransaction transaction = activity.getSupportFragmentManager()
                .beginTransaction();
        // Moving to a higher index plays the left-slide pair, and moving to an equal or lower
        // index plays the right-slide pair; for example, going from index 0 to 2 slides left.
        if (newIndex > currentIndex) {
            // 向左滑动
            transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
        } else {
            // 向右滑动
            transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
        }
        return transaction;
    }

    /**
     * 切换菜单按钮
     * @param clickViewId click view id
     * @param index 选项卡的index
     */
    private void switchTab(int clickViewId, int index) {
        // Scans the container's children for the clicked view's id; the fragment work runs only
        // for the child that matches.
        int childCount = tabContainer.getChildCount();
        View child;

        for (int i = 0; i < childCount; i++) {
            child = tabContainer.getChildAt(i);
            if (child.getId() == clickViewId) {
                Fragment fragment = fragments.get(index);
                // 不处理 EmptyFragment
                if (fragment instanceof EmptyListFragment) {
                    // An EmptyListFragment target leaves the current fragment, colors and listener
                    // untouched.
                    continue;
                }

                FragmentTransaction transaction = createSlideTransaction(index);

                Fragment currentFragment = getCurrentFragment();

                // onPause and onResume are called directly on the fragments here rather than
                // through the fragment manager.
                currentFragment.onPause();

                // A fragment that is already attached is only shown again, so it is never added to
                // the container twice.
                if (fragment.isAdded()) {
                    fragment.onResume();
                } else {
                    transaction.add(containerId, fragment);

                }
                // The value passed is the matched child's position in the tab container, which
                // becomes currentIndex and decides which fragment stays visible.
                updateFragmentVisibility(i);

                transaction.commit();

                if (null != tabSelectedListener) {
                    tabSelectedListener.onTabSelected(index);
                }
            }

        }


    }

    private void updateFragmentVisibility(int checkIndex) {
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            // Each fragment gets its own show or hide transaction, committed separately from the
            // add transaction in switchTab.
            FragmentTransaction ft = createSlideTransaction(checkIndex);
            if (checkIndex == i) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
            ft.commit();
        }
        // Set only after all transactions are built, so the animations above still compare against
        // the previous index.
        currentIndex = checkIndex;
    }

    /**
     * Position 0 highlights the listen label and 2 highlights the read label; any other value
     * turns both labels black.
     */
    private void updateTabColors(int position) {

        if (0 == position) {
            listenTabText.setTextColor(activity.getResources().getColor(R.color.selvirel_title_bar_bg));
            readTabText.setTextColor(activity.getResources().getColor(R.color.black));

        } else {
            if (2 == position) {
                listenTabText.setTextColor(activity.getResources().getColor(R.color.black));
                readTabText.setTextColor(activity.getResources().getColor(R.color.selvirel_title_bar_bg));

            } else {
                listenTabText.setTextColor(activity.getResources().getColor(R.color.black));
                readTabText.setTextColor(activity.getResources().getColor(R.color.black));
            }
        }

    }


    /**
     * Looks up the fragment at currentIndex, so it reflects the most recent
     * updateFragmentVisibility call.
     */
    public Fragment getCurrentFragment() {
        return fragments.get(currentIndex);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.tabSelectedListener = listener;

    }

    @Override
    public void onClick(View v) {
        // Each branch switches fragments first and then updates label colors, so colors change
        // even when switchTab skips an EmptyListFragment.
        switch (v.getId()) {
            case R.id.tab_spreak_listen_layout:
                switchTab(v.getId(), 0);
                updateTabColors(0);
                // The underline of the tapped tab is hidden and the other tab's underline is
                // shown.
                listenTabLine.setVisibility(View.INVISIBLE);
                readTabLine.setVisibility(View.VISIBLE);
                break;
            case R.id.tab_spreak_read_layout:

                switchTab(v.getId(), 2);
                updateTabColors(2);
                listenTabLine.setVisibility(View.VISIBLE);
                readTabLine.setVisibility(View.INVISIBLE);
                break;
            // Any other clicked view maps to index 1 and leaves both underlines unchanged.
            default:
                switchTab(v.getId(), 1);
                updateTabColors(1);
                break;
        }
    }
}
