/*
 * Shows a row of tabs, one web page per tab, built from a server menu that is requested when the
 * view is created. The reply goes to DatasourceWebReceiver, which keeps only type-0 items in
 * menuItems and then calls setupTabs. setupTabs rebuilds the parallel fragments and titles lists
 * and attaches a new pager adapter that reads them, with each page a YHWebviewFragment opened on
 * its item's key URL.
 */
package com.selvirel.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selvirel.R;
import com.selvirel.activity.MainActivity;
import com.selvirel.entity.KeyValue;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.WeakRefResultReceiver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatasourceWebsFragment extends BaseFragment {

	private TabLayout tabLayout = null;
	private ViewPager viewPager;
	/**
	 * fragments and titles are filled index for index from menuItems, so entry i in each list
	 * belongs to the same menu item, and the adapter relies on that.
	 */
	ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	ArrayList<String> titles = new ArrayList<String>();
	ArrayList<KeyValue> menuItems = new ArrayList<KeyValue>();
	
	private MainActivity activity;
	private View rootView;
	

	/**
	 * 获取导航菜单
	 */
	private void loadMenu() {
		showLoading();
		 // The Handler binds to the calling thread, the UI thread when called from onCreateView,
		 // so results arrive there; the receiver dismisses the loading indicator before it checks
		 // anything.
		 ServiceLauncher.fetchMenu(activity, "https://calis.selvirel.com/?z=app&m=getmenu", new DatasourceWebReceiver(this, new Handler() ));
	}
	
	protected static class DatasourceWebReceiver extends WeakRefResultReceiver<DatasourceWebsFragment> {

		public DatasourceWebReceiver(DatasourceWebsFragment fragment, Handler handler) {
			super(fragment, handler);
		}

		@Override
		protected void handleResult(DatasourceWebsFragment fragment, int resultCode, Bundle resultData) {
			fragment.dismissLoading();
			// Only a 200 code with a non-null bundle and response string is parsed; anything else
			// leaves the current tabs as they were.
			if(resultCode == 200) {
				if (null != resultData) {
					String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
					SelvirelLog.debug("DatasourceWebsFragment", "datasourceweb menu result:" + result);
					if (null == result) {
						return;
					}
					try {
						JSONObject jsonObject = new JSONObject(result);
						Boolean success = jsonObject.getBoolean("success");
						if(success) {
							// The list is cleared only after success is true, but a JSONException
							// partway through the loop skips setupTabs and leaves only the items
							// read so far.
							fragment.menuItems.clear();
							JSONArray jsonArray = jsonObject.getJSONArray("data");
							for(int i = 0 ; i < jsonArray.length() ;i++){
								JSONObject menuJson = jsonArray.getJSONObject(i);
								KeyValue menuItem = new KeyValue();
								menuItem.setId(menuJson.getString("menuid"));
								menuItem.setValue(menuJson.getString("menuname"));
								String appUrl = menuJson.getString("appurl");
								if(!appUrl.contains("http://")){
									appUrl = "https://calis.selvirel.com/?" + appUrl;
								}
								menuItem.setKey(appUrl);
								menuItem.setUrl(menuJson.getString("url"));
								String type =menuJson.getInt("type") + "";
								menuItem.setType(menuJson.getInt("type"));
								if("0".equals(type)) {
									fragment.menuItems.add(menuItem);
								}
							}
							
							fragment.setupTabs();
						} else {
							String faildesc = jsonObject.getString("faildesc");
							AppUtils.showShortToast(fragment.activity, faildesc);
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	};
	
	
	/**
	 * Also hides the activity's main tab bar; tabLayout is assigned only in setupTabs, so this and
	 * showTabs need the menu to have arrived.
	 */
	public void hideTabs(){
		activity.mainTabbarView.setVisibility(View.GONE);
		tabLayout.setVisibility(View.GONE);
	}
	
	
	/**
	 * setup tabLayout and viewpager
	 */
	public void setupTabs(){
		fragments.clear();
		titles.clear();
		for(int i=0;i<menuItems.size();i++){
			KeyValue kv = menuItems.get(i);
			YHWebviewFragment webFragment =  YHWebviewFragment.newInstance(kv.getKey());
			fragments.add(i, webFragment);
			titles.add(i,kv.getValue());
		}
		// Views are looked up here because this runs after parsing; MODE_FIXED gives each tab an
		// equal share of the width.
		tabLayout = rootView.findViewById(R.id.fragment_datasource_navbar_menu);
		this.viewPager = rootView.findViewById(R.id.fragment_datasource_contentview);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		// The child fragment manager scopes the page fragments to this fragment.
		DatasourceWebsPagerAdapter adapter = new DatasourceWebsPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
	}
	
	final class DatasourceWebsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

		public DatasourceWebsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instance prebuilt in setupTabs instead of creating one.
			return fragments.get(position);
		}
		
	}



	public void showTabs(){
		activity.mainTabbarView.setVisibility(View.VISIBLE);
		tabLayout.setVisibility(View.VISIBLE);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity)getActivity();
		rootView = inflater.inflate(R.layout.fragment_datasource_webs, container,false);
		
		loadMenu();
		
		return rootView;
	}
	
}
