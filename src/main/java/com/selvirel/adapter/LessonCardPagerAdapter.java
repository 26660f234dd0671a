/*
 * Builds one inflated card page per Lesson for a view pager. Each card shows the lesson name, a
 * "position/total" counter and either the score or a lock icon, plus buttons that open the
 * lesson's rank screen or its detail screen. Lessons and card views are kept in two parallel lists
 * indexed by page position. A card view slot is filled when its page is instantiated and cleared
 * to null when the page is destroyed, so getCardView returns null for pages not currently
 * attached. The base elevation is taken from the first card inflated unless it is already nonzero.
 */
package com.selvirel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.selvirel.Interface.CardAdapter;
import com.selvirel.R;
import com.selvirel.activity.LessonInfoActivity;
import com.selvirel.activity.LessonRankInfoActivity;
import com.selvirel.entity.Lesson;
import com.selvirel.util.itools.YHItools;

import java.util.ArrayList;
import java.util.List;

public class LessonCardPagerAdapter extends PagerAdapter
        implements CardAdapter {

    /**
     * Always the same length as lessons because addLesson appends a null slot for every lesson;
     * instantiateItem relies on this to call set at any valid position.
     */
    private List<CardView> cardViews;
    private List<Lesson> lessons;
    private Context context;
    /**
     * Zero until the first page is instantiated, then holds that card's elevation.
     */
    private float baseElevation;

    public LessonCardPagerAdapter(Context context) {
        this.context = context;
        lessons = new ArrayList<>();
        cardViews = new ArrayList<>();

    }

    /**
     * Fills one inflated page from the lesson at position; for the third of ten lessons the
     * counter reads "3/10".
     */
    private void bindCardView(final int position, View view) {
        final Lesson lesson = lessons.get(position);
        ((TextView) view.findViewById(R.id.adapter_card_pager_title)).setText(lesson.getName());
        ((TextView) view.findViewById(R.id.adapter_card_pager_pagesnum)).setText(String.valueOf(position + 1) + "/" + String.valueOf(lessons.size()));
        // The score is stored as text and must parse as an int, otherwise NumberFormatException is
        // thrown while the page is bound.
        int score = Integer.parseInt(lesson.getScore());
        bindScore(score, view);

        ImageView imageView = view.findViewById(R.id.adapter_card_pager_arrow);
        Drawable drawable = imageView.getDrawable();
        // Tints the arrow drawable white.
        tintDrawable(drawable, context.getResources().getColor(R.color.white));


        // Both click handlers capture this page's lesson, so each button opens its own lesson's id
        // regardless of which page is current when it is pressed.
        view.findViewById(R.id.adapter_card_pager_rankBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, LessonRankInfoActivity.class);
                intent.putExtra("LESSONID", lesson.getId());
                context.startActivity(intent);
            }
        });

        view.findViewById(R.id.adapter_card_pager_glessonBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, LessonInfoActivity.class);
                intent.putExtra("LESSONID", lesson.getId());
                intent.putExtra("LESSONNAME", lesson.getName());
                context.startActivity(intent);
            }
        });

    }

    /**
     * Three cases: a positive score is shown in the color chosen by scoreColorRes and the lock is
     * hidden; zero hides the score and shows the lock with the unlock_new image; a negative score
     * also hides the score but keeps the lock's image from the layout.
     */
    private void bindScore(int score, View view) {
        TextView scoreTextView = view.findViewById(R.id.adapter_card_pager_score);
        ImageView lockImageView = view.findViewById(R.id.adapter_card_pager_lock);
        if (score <= 0) {
            scoreTextView.setVisibility(View.INVISIBLE);
            lockImageView.setVisibility(View.VISIBLE);
            if (score == 0) {
                lockImageView.setImageResource(R.drawable.unlock_new);
            }
        } else {
            scoreTextView.setTextColor(context.getResources().getColor(YHItools.scoreColorRes(score)));
            scoreTextView.setVisibility(View.VISIBLE);
            lockImageView.setVisibility(View.INVISIBLE);
            scoreTextView.setText(String.valueOf(score));
        }
    }

    /**
     * Wraps the drawable with DrawableCompat so tinting works on all supported API levels, and
     * returns the wrapped instance.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    @Override
    public float getBaseElevation() {
        return baseElevation;
    }

    /**
     * Returns null for a position whose page has not been instantiated or has been destroyed.
     */
    @Override
    public CardView getCardView(int position) {
        return cardViews.get(position);
    }

    @Override

    public int getCount() {
        return lessons.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is added to the container before binding. The returned view doubles as the page
        // key, which isViewFromObject compares by identity.
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.adapter_card_pager, container, false);

        container.addView(view);
        bindCardView(position, view);
        CardView cardView = view.findViewById(R.id.adapter_card_pager_cardview);

        // Only the first inflated card sets the base; later pages reuse it, so all cards share one
        // elevation scale.
        if (baseElevation == 0) {
            baseElevation = cardView.getCardElevation();
        }

        // Allows the card's shadow to grow up to eight times the base elevation; a base of 2 gives
        // a maximum of 16.
        cardView.setMaxCardElevation(baseElevation * 8.0F);
        cardViews.set(position, cardView);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Clearing the slot prevents getCardView from handing out a detached view.
        cardViews.set(position, null);
    }

    /**
     * Appends to both lists together to keep their indexes aligned; call notifyDataSetChanged on
     * the pager afterwards so it picks up the new count.
     */
    public void addLesson(Lesson lesson) {
        cardViews.add(null);
        lessons.add(lesson);
    }


}
