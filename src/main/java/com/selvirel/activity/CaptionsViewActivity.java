/*
 * Lets the user pick Chinese, English or no captions and hands the choice back to the caller as
 * the result code, then closes.
 */
package com.selvirel.activity;

import android.os.Bundle;
import android.view.View;

import com.selvirel.R;

/**
 * @Description selvirel 课程播放选择字幕类
 */

public class CaptionsViewActivity extends BaseActivity implements View.OnClickListener{

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spreak_captions_view);

        findViewById(R.id.show_cn_view).setOnClickListener(this);
        findViewById(R.id.show_en_view).setOnClickListener(this);
        findViewById(R.id.off_captions_view).setOnClickListener(this);


    }

    //根据点击字幕的不同,实现中文/英文/不显示字幕
    @Override
    public void onClick(View v) {
        // Stays 0 for any other view id; the screen still sets that result and finishes.
        int flag = 0;
        switch (v.getId()) {
            case R.id.show_cn_view://显示中文
                flag = 2;
                break;
            case R.id.show_en_view://显示英文
                flag = 1;
                break;
            case R.id.off_captions_view://关闭字幕
                flag = 3;
                break;
            default:
                break;
        }
        // The caller reads this code as resultCode in onActivityResult when it started this screen
        // for a result.
        setResult(flag);//返回flag参数
        finish();


    }
}
