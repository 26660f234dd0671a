/*
 * Feeds a ViewPager with one inflated card page per Lesson added through addCardItem, and keeps
 * the CardView of each live page so CardAdapter callers can reach it by position. Items must be
 * added before the pager reads getCount, and each addCardItem grows both lists together.
 * instantiateItem inflates a page, fills it through bind and setscore, then records the card and
 * the shared base elevation. destroyItem removes the page and blanks its slot. Two buttons on each
 * card start lesson activities carrying that lesson's id.
 */
package com.selvirel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.cardview.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirel.Interface.CardAdapter;
import com.selvirel.R;
import com.selvirel.activity.LessonInfoActivity;
import com.selvirel.activity.LessonRankInfoActivity;
import com.selvirel.util.itools.YHItools;

import java.util.ArrayList;
import java.util.List;

public class CardPagerAdapter extends PagerAdapter implements CardAdapter {
    private List<com.selvirel.entity.Lesson> mData;
    /**
     * Parallel to mData, with the same size; it holds null for every page that is not currently
     * instantiated.
     */
    private List<CardView> mViews;
    /**
     * Elevation read from the first inflated card, zero until then; later cards reuse it.
     */
    private float mBaseElevation;
    private Context mContext;

    public CardPagerAdapter(Context mContext) {
        this.mContext = mContext;
        mData = new ArrayList<>();
        mViews = new ArrayList<>();
    }

    public void addCardItem(com.selvirel.entity.Lesson item) {
        // Keeps mViews index-aligned with mData; the null is replaced once the page is
        // instantiated.
        mViews.add(null);
        mData.add(item);
    }
    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardView(int position) {
        return mViews.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.adapter_card_pager, container, false);

        container.addView(view);
        bind(position,view);
        CardView cardView = view.findViewById(R.id.adapter_card_pager_cardview);

        // Zero means the base has not been read yet, so a card whose own elevation is zero leaves
        // it unset and the next card tries again.
        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }

        // CardView sizes its shadow space from the max elevation, so a base of 2 gives 16 and the
        // card can later be raised up to that value.
        cardView.setMaxCardElevation(mBaseElevation * 8);
        mViews.set(position, cardView);
        return view;
    }

    private void bind( int position,  View view) {
        final  com.selvirel.entity.Lesson item = mData.get(position);

        TextView titleView = view.findViewById(R.id.adapter_card_pager_title);
        titleView.setText(item.getName());

        TextView pagenum = view.findViewById(R.id.adapter_card_pager_pagesnum);
        StringBuilder pagenumtext = new StringBuilder();
        // Shows a one-based counter; for example, position 0 of 5 lessons gives 1/5.
        pagenumtext.append(String.valueOf(position + 1) + "/" + String.valueOf(mData.size()));
        pagenum.setText(pagenumtext.toString());

        // item.getScore() must hold a decimal integer. Anything else throws NumberFormatException here,
        // after the view is already added to the container.
        setscore(Integer.parseInt(item.getScore()), view);

        ImageView arrow = view.findViewById(R.id.adapter_card_pager_arrow);
        tintDrawable(arrow.getDrawable(),mContext.getResources().getColor(R.color.white));
        Button rankbtn = view.findViewById(R.id.adapter_card_pager_rankBtn);
        // item is final and captured per page, so each listener opens the lesson of its own card.
        rankbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LessonRankInfoActivity.class);
                // Both buttons pass the lesson id under the LESSONID key, and the lesson screen
                // also receives its name under LESSONNAME.
                intent.putExtra("LESSONID", item.getId());
                mContext.startActivity(intent);
            }
        });
        Button glessonbtn = view.findViewById(R.id.adapter_card_pager_glessonBtn);
        glessonbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LessonInfoActivity.class);
                intent.putExtra("LESSONID", item.getId());
                intent.putExtra("LESSONNAME", item.getName());
                mContext.startActivity(intent);
            }
        });

    }

    /**
     * Wraps the drawable through DrawableCompat so the tint works on every API level, sets the
     * tint on the wrapper and returns the wrapper.
     */
    public static Drawable tintDrawable(@NonNull Drawable drawable, int color) {
        Drawable tintDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(tintDrawable, color);

        return tintDrawable;
    }

    private void setscore(int score, View view) {
        TextView scoreView = view.findViewById(R.id.adapter_card_pager_score);
        ImageView lock = view.findViewById(R.id.adapter_card_pager_lock);
        // Zero or negative scores show the lock instead of a number. Only exactly zero swaps in
        // the unlock image, so a negative score keeps the layout's default lock image.
        if (score <= 0){
                scoreView.setVisibility(View.INVISIBLE);
                lock.setVisibility(View.VISIBLE);
                if (score == 0){
                    lock.setImageResource(R.drawable.unlock_new);
                }
        }else {
            // Uses the colour resource id returned by YHItools.scoreColorRes for this score.
            scoreView.setTextColor(mContext.getResources().getColor(YHItools.scoreColorRes(score)));
            scoreView.setVisibility(View.VISIBLE);
            lock.setVisibility(View.INVISIBLE);
            scoreView.setText(String.valueOf(score));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Clears the slot so getCardView reports no card for a destroyed page.
        mViews.set(position, null);
    }
}
