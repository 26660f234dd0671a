/*
 * Shows the about screen with a title bar, a back area that closes the activity, and the app's
 * version name read from the package manager for its own package.
 */
package com.selvirel.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvirel.R;

/**
 * "Help" row of the me tab: the app's name and version.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_layout:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.page_name_tv)).setText("关于我们");
        // Clicks on this view go to onClick above, which finishes the activity only for this id
        // and ignores any other.
        findViewById(R.id.navigation_layout).setOnClickListener(this);
        // If the package lookup throws NameNotFoundException, the trace is printed and the version
        // view keeps whatever text the layout gives it.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version_tv)).setText("版本 " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
