/*
 * Grows and raises the card being swiped toward while shrinking and lowering the one being left,
 * driven by ViewPager scroll callbacks. The constructor registers this object as a page change
 * listener, and each onPageScrolled() call interpolates scale and elevation of two adjacent cards
 * from the scroll offset and the previous offset. setScalingEnabled() switches the scaling part on
 * or off and animates the current card to match; the elevation change always runs.
 */
package com.selvirel.carousel;

import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.selvirel.Interface.CardAdapter;

/**
 * @Description 控制轮播的动画，实现中间大两侧小的效果
 */
public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer{

    private CardAdapter cardAdapter;
    private ViewPager viewPager;
    /**
     * Offset from the previous onPageScrolled() call, used only to tell swipe direction; starts at
     * 0.
     */
    private float lastPositionOffset;

    private boolean scalingEnabled;


    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter) {
        this.viewPager = viewPager;
        // Registered here, so onPageScrolled() runs without the caller adding this listener
        // itself.
        viewPager.addOnPageChangeListener(this);
        this.cardAdapter = adapter;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        float realCurrentPositionOffset;
        int currentPosition;
        int nextPosition;
        float baseElevation = cardAdapter.getBaseElevation();

        // An offset smaller than last time means a backward swipe: the card at position+1 is
        // leaving, so the roles swap and progress is 1 - positionOffset. Example: positionOffset
        // falling to 0.3 gives progress 0.7.
        if (lastPositionOffset > positionOffset) {
            realCurrentPositionOffset = 1 - positionOffset;
            currentPosition = position+1;
            nextPosition = position;
        } else {
            // An equal or larger offset counts as a forward swipe toward position + 1.
            realCurrentPositionOffset = positionOffset;
            currentPosition = position;
            nextPosition = position + 1;
        }

        // 位置超出范围时不处理
        if (nextPosition > cardAdapter.getCount()-1 || currentPosition > cardAdapter.getCount()-1) {
            // On the last page position+1 has no card; lastPositionOffset is not updated in that
            // case.
            return;
        }

        //当前卡片视图处理
        CardView currentCard = cardAdapter.getCardView(currentPosition);
        // Progress 0 gives the current card scale 1.1 and 8 times the base elevation, progress 1
        // gives scale 1 and the base elevation. Example: progress 0.25 gives the current card
        // 1.075 and 6.25 times base, the next card 1.025 and 2.75 times base.
        if (currentCard != null) {
            if (scalingEnabled) {//缩放开关
                currentCard.setScaleX((float) (1 + 0.1 * (1 - realCurrentPositionOffset)));
                currentCard.setScaleY((float) (1 + 0.1 * (1 - realCurrentPositionOffset)));
            }

            currentCard.setCardElevation((baseElevation + baseElevation
                    * 7 * (1 - realCurrentPositionOffset)));
        }

        //下一个卡片视图处理
        CardView nextCard = cardAdapter.getCardView(nextPosition);
        if (nextCard != null) {
            if (scalingEnabled) {//缩放开关
                nextCard.setScaleX((float) (1 + 0.1 * (realCurrentPositionOffset)));
                nextCard.setScaleY((float) (1 + 0.1 * (realCurrentPositionOffset)));
            }
            nextCard.setCardElevation((baseElevation + baseElevation
                    * 7 * (realCurrentPositionOffset)));
        }

        // Saved after both cards are updated so the next call compares against this offset.
        lastPositionOffset = positionOffset;

    }

    public void setScalingEnabled(boolean scalingEnabled) {
        // Only a change animates; enabling sets the current card to 1.1, the scale a settled card
        // gets in onPageScrolled().
        if (this.scalingEnabled && !scalingEnabled) {
            FrameLayout currentCard = cardAdapter.getCardView(viewPager.getCurrentItem());
            if (currentCard != null) {
                currentCard.animate().scaleY(1);
                currentCard.animate().scaleX(1);
            }
        } else if (!this.scalingEnabled && scalingEnabled) {
            FrameLayout currentCard = cardAdapter.getCardView(viewPager.getCurrentItem());
            if (currentCard != null) {
                currentCard.animate().scaleY(1.1f);
                currentCard.animate().scaleX(1.1f);
            }
        }
        this.scalingEnabled = scalingEnabled;
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void transformPage(View page, float position) {

    }
}
