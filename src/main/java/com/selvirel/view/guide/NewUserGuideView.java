/*
 * Builds a ViewPager of first-run guide pages, each a coloured page with one caption. The adapter
 * creates each page from PAGE_TEXTS and PAGE_COLORS when the pager needs it. Only the last page
 * has a button, and its click calls the listener's onGuideFinish. The caller places getGuideView
 * in its layout and sets the listener.
 */
package com.selvirel.view.guide;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * First-run guide: pages swiped one by one; the last page's button ends the guide through
 * UserGuideListener.onGuideFinish.
 */
public class NewUserGuideView {

    public interface UserGuideListener {
        void onGuideFinish();
    }

    /**
     * The page count comes from this array. PAGE_COLORS is indexed by the same position, so it
     * must be at least as long.
     */
    private static final String[] PAGE_TEXTS = {"听：老师原声示范", "说：跟读录下自己的声音", "评：每句话即时打分"};
    private static final int[] PAGE_COLORS = {0xFF8DC252, 0xFF4A90D9, 0xFFF5A623};

    private final Context context;
    private final ViewPager guideView;
    private UserGuideListener userGuideListener;

    public NewUserGuideView(Context context) {
        this.context = context;
        guideView = new ViewPager(context);
        guideView.setAdapter(new GuidePagerAdapter());
    }

    public void setUserGuideListener(UserGuideListener listener) {
        this.userGuideListener = listener;
    }

    /**
     * The pager is not attached anywhere here; the caller must add it to a layout.
     */
    public View getGuideView() {
        return guideView;
    }

    private View createPage(int position) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(PAGE_COLORS[position]);
        TextView text = new TextView(context);
        text.setText(PAGE_TEXTS[position]);
        text.setTextColor(Color.WHITE);
        text.setTextSize(24);
        page.addView(text);
        // With three texts, only position 2 gets the button.
        if (position == PAGE_TEXTS.length - 1) {
            Button enter = new Button(context);
            enter.setText("立即体验");
            enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so setting it after the pages exist
                    // still works, and a click with no listener set does nothing.
                    if (userGuideListener != null) {
                        userGuideListener.onGuideFinish();
                    }
                }
            });
            page.addView(enter);
        }
        return page;
    }

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGE_TEXTS.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches instantiateItem, which returns the page view itself as the key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = createPage(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages the pager drops are removed here, and createPage rebuilds them when they are
            // needed again.
            container.removeView((View) object);
        }
    }
}
