package com.selvirel.Interface;

import androidx.cardview.widget.CardView;

/**
 * @Description 轮播卡片适配器，提供卡片视图及其基础抬高
 */
public interface CardAdapter {

    //获取cardview基础抬高值
    float getBaseElevation();

    //获取指定位置的CardView
    CardView getCardView(int position);

    //获取适配器总数
    int getCount();
}
