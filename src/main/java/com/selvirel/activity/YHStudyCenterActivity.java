/*
 * Adds a YHWebviewFragment for the learning page in onCreate and lets that fragment's callbacks
 * decide whether the nav study-centre view shows. The navigation layout is the only click handled
 * here, and it closes the screen.
 */
package com.selvirel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.selvirel.R;
import com.selvirel.view.YHWebviewFragment;

/**
 * Hosts a YHWebviewFragment on the learning page. onBackToHome and onPushToLessonList are its
 * listener callbacks and show or hide the study-centre nav view.
 */
public class YHStudyCenterActivity extends BaseActivity implements View.OnClickListener, YHWebviewFragment.YHWebviewFragmentListener {

    /**
     * Bound in onCreate before the fragment is added, so the fragment callbacks find it set.
     */
    private View studyCenterView;

    @Override
    public void onBackToHome() {
        studyCenterView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPushToLessonList() {
        studyCenterView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The case falls through to default, which only breaks, so nothing else runs after
            // finish.
            case R.id.navigation_layout: {
                finish();
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yhstudy_center);
        ((TextView)findViewById(R.id.page_name_tv)).setText("学习中心");
        this.studyCenterView = findViewById(R.id.nav_study_center_view);
        findViewById(R.id.navigation_layout).setOnClickListener(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment goes into the study_Center_webview container, loaded with the learning page
        // URL.
        transaction.add(R.id.study_Center_webview, YHWebviewFragment.newInstance("https://school.example/?z=app&m=learning"));
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
