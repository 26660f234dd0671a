/*
 * Main screen with three tabs (home, data source, me) whose fragments share one container. Each
 * tab's fragment is created and added the first time the tab is selected, and after that it is
 * only hidden or shown. onCreate first takes back fragments the system restored, then setupTabs
 * selects home. After that it queries the red dot, checks for an update and asks for storage
 * permission. The data source and me fragments stay null until their tab is first opened, and
 * several methods dereference them.
 */
package com.selvirel.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvirel.SelviRelApplication;
import com.selvirel.R;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SessionStore;
import com.selvirel.util.itools.YHItools;
import com.selvirel.util.itools.updateApp.YHUpdateAppAlertInfo;
import com.selvirel.view.DatasourceWebsFragment;
import com.selvirel.view.HomeWebsFragment;
import com.selvirel.view.MeFragment;
import com.selvirel.view.YHWebviewFragment;
import com.selvirel.view.dialog.DialogBuilder;

public class MainActivity extends BaseActivity implements View.OnClickListener,
		YHWebviewFragment.YHWebviewFragmentListener {
	/**
	 * Public reference to the tab bar view, looked up in onCreate.
	 */
	public View mainTabbarView;
	private FragmentManager fragmentManager;
	private HomeWebsFragment homeFragment;
	private DatasourceWebsFragment datasourceFragment;
	private MeFragment meFragment;
	private TextView homeTab;
	private TextView sourceTab;
	private TextView meTab;

	/**
	 * Must run before setupTabs calls performClick, since the click needs the tab fields and
	 * listeners.
	 */
	private void initTabs() {
		this.homeTab = findViewById(R.id.tabbar_menu_home);
		this.sourceTab = findViewById(R.id.tabbar_menu_source);
		this.meTab = findViewById(R.id.tabbar_menu_me);
		this.homeTab.setOnClickListener(this);
		this.sourceTab.setOnClickListener(this);
		this.meTab.setOnClickListener(this);
	}

	private void setupTabs() {
		// Set before the click below, because onClick starts its transaction from this manager.
		this.fragmentManager = getSupportFragmentManager();
		initTabs();
		// Selecting home here means homeFragment exists from startup on.
		homeTab.performClick();
	}

	private void requestStoragePermission() {
		// Only the write permission is checked, but both read and write are requested together,
		// with request code 1.
		if (androidx.core.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE }, 1);

		}
	}

	private void refreshRedDot() {
		ImageView redDotView = findViewById(R.id.tabbar_menu_me_red_icon);
		// Hands the red dot view to YHItools.queryInstitution, which receives the view together
		// with this activity.
		new YHItools().queryInstitution(this, redDotView);
	}

	private void resetTabStyles() {
		resetTabStyle(homeTab, R.drawable.tab_menu_home);
		resetTabStyle(sourceTab, R.drawable.tab_menu_datasource);
		resetTabStyle(meTab, R.drawable.tab_menu_me);
	}

	/**
	 * Unselected tabs are tinted grey #898D85 and the selected tab green #8DC252, using the same
	 * drawable resource in both states.
	 */
	private void resetTabStyle(TextView tab, int resId) {
		tab.setSelected(false);
		Drawable drawable = getResources().getDrawable(resId);
		tab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		drawable = tintDrawable(drawable, Color.parseColor("#898D85"));
	}

	private void setTabSelected(TextView tab, int resId) {
		tab.setSelected(true);
		Drawable drawable = getResources().getDrawable(resId);
		tab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		drawable = tintDrawable(drawable, Color.parseColor("#8DC252"));

	}

	private void showExitDialog() {
		DialogBuilder builder = new DialogBuilder();
		builder.showExitDialog(this);
		// Only onConfirm acts: it exits through the application object and finishes this activity.
		// Cancel and item selection do nothing.
		builder.setListener(new DialogBuilder.DialogCtrListener() {
			@Override
			public void onItemSelected(int position) {

			}

			@Override
			public void onConfirm() {
				SelviRelApplication.getInstance().exitApp();
				MainActivity.this.finish();
			}

			@Override
			public void onCancel() {

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and shows the exit dialog, so the activity is not closed by the default
		// back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Wraps the drawable with DrawableCompat, sets the tint on the wrapper and returns the
	 * wrapper.
	 */
	public static Drawable tintDrawable(Drawable drawable, int color) {
		final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
		DrawableCompat.setTint(wrappedDrawable, color);
		return wrappedDrawable;
	}

	private void checkAppUpdate() {
		YHUpdateAppAlertInfo updateAppAlertInfo = new YHUpdateAppAlertInfo();
		updateAppAlertInfo.activity = this;
		updateAppAlertInfo.checkUpdate();
	}

	/**
	 * Fragments not yet created are skipped; the caller still has to commit the transaction.
	 */
	public void hideFragments(FragmentTransaction transaction) {
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (datasourceFragment != null) {
			transaction.hide(datasourceFragment);
		}
		if (meFragment != null) {
			transaction.hide(meFragment);
		}
	}

	@Override
	public void onBackToHome() {
		SelvirelLog.debug("MainActivity", "MainActivity showbars");
		this.datasourceFragment.showTabs();
	}

	@Override
	public void onPushToLessonList() {
		SelvirelLog.debug("MainActivity", "MainActivity hidebars");
		this.datasourceFragment.hideTabs();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SelvirelLog.debug("MainActivity",
				"cookie:" + SessionStore.getInstance().toCookieString());

		// Results go only to the fragment of the selected tab. A result on the me tab also reloads
		// the home header, and homeFragment is there because startup selected home.
		if (this.meTab.isSelected()) {
			this.meFragment.onActivityResult(requestCode, resultCode, data);
			this.homeFragment.loadHeaderIfOnline(true);
		}

		if (this.homeTab.isSelected()) {
			homeFragment.onActivityResult(requestCode, resultCode, data);

		}
	}

	@Override
	public void onClick(View v) {
		// One transaction per click: hide every created tab, then add or show the chosen one and
		// commit. Tapping the selected tab again hides it and shows it in the same transaction.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (v.getId()) {
		case R.id.tabbar_menu_home:
			resetTabStyles();
			setTabSelected(homeTab, R.drawable.tab_menu_home);
			if (homeFragment == null) {
				homeFragment = new HomeWebsFragment();
				transaction.add(R.id.main_layout_fragment, homeFragment);
			} else {
				transaction.show(this.homeFragment);
			}
			break;

		case R.id.tabbar_menu_source:
			resetTabStyles();
			setTabSelected(sourceTab, R.drawable.tab_menu_datasource);
			if (this.datasourceFragment == null) {
				this.datasourceFragment = new DatasourceWebsFragment();
				transaction.add(R.id.main_layout_fragment,
						this.datasourceFragment);
			} else {
				transaction.show(this.datasourceFragment);
			}
			break;

		case R.id.tabbar_menu_me:
			resetTabStyles();
			setTabSelected(meTab, R.drawable.tab_menu_me);
			if (this.meFragment == null) {
				this.meFragment = new MeFragment();
				transaction.add(R.id.main_layout_fragment, this.meFragment);
			} else {
				transaction.show(this.meFragment);
			}
			break;
		}
		transaction.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		SelvirelLog.debug("MainActivity", "MainActivity oncreate");
		this.mainTabbarView = findViewById(R.id.main_tabbar_view);
		// On recreation the system has restored the old tab fragments: take them back, so none is
		// added a second time.
		for (androidx.fragment.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof HomeWebsFragment) {
				homeFragment = (HomeWebsFragment) fragment;
			} else if (fragment instanceof DatasourceWebsFragment) {
				datasourceFragment = (DatasourceWebsFragment) fragment;
			} else if (fragment instanceof MeFragment) {
				meFragment = (MeFragment) fragment;
			}
		}
		setupTabs();
		refreshRedDot();
		checkAppUpdate();
		requestStoragePermission();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Rotates the log file when this activity is destroyed.
		SelvirelLog.rotateLogFile();
	}

	/**
	 * 隐藏历史记录面板（HistoryReView）并提交事务。
	 */
	public void hideHistoryFragment(FragmentTransaction transaction) {
		// Commits the given transaction itself, so a caller must not commit it again.
		for (androidx.fragment.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof com.selvirel.view.HistoryReView) {
				transaction.hide(fragment);
			}
		}
		transaction.commit();
	}

}
