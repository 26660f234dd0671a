/*
 * Builds a three-tab screen from a ViewPager whose pages are child fragments and a TabLayout that
 * takes its tabs and titles from the pager's adapter. onCreateView inflates the layout and passes
 * it to setContentview. That method fills the title and fragment arrays, then attaches the adapter
 * and links the tabs.
 */
package com.selvirel.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.selvirel.R;
import com.selvirel.view.courses.ReadCourselistFragment;
import com.selvirel.view.courses.SpokenCoursesFragment;

public class DatasourceFragment extends MyFragment {

    private View contentview;
    private TabLayout tab_menu = null;
    private DatasourcePagerAdapter mAdapter;
    private ViewPager mViewPager;
    /**
     * Index-aligned with mTabTitles: page i shows mFragmentArrays[i] under mTabTitles[i].
     */
    private Fragment mFragmentArrays[] = new Fragment[3];
    private String mTabTitles[] = new String[3];

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        contentview = inflater.inflate(R.layout.fragment_datasource, container, false);
        setContentview(contentview);
        return contentview;
    }

    /**
     * The view must contain both the tab bar and the pager ids. The arrays are filled before
     * setAdapter because the adapter serves them by index.
     */
    public void setContentview(View view){
        contentview = view;

        mTabTitles[0] = "练口语";
        mTabTitles[1] = "练阅读";
        mTabTitles[2] = "练听力";
        mFragmentArrays[0] = SpokenCoursesFragment.newInstance();
        mFragmentArrays[1] = ReadCourselistFragment.newInstance();
        // The third tab gets its own SpokenCoursesFragment instance, separate from the first
        // tab's.
        mFragmentArrays[2] = SpokenCoursesFragment.newInstance();

        tab_menu = contentview.findViewById(R.id.fragment_datasource_navbar_menu);
        mViewPager = contentview.findViewById(R.id.fragment_datasource_contentview);

        // Fixed mode shows all three tabs at once without scrolling.
        tab_menu.setTabMode(TabLayout.MODE_FIXED);

        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        DatasourcePagerAdapter mAdapter = new DatasourcePagerAdapter(getChildFragmentManager());
        // ViewPager与适配器关联
        mViewPager.setAdapter(mAdapter);

        // Runs after setAdapter so the TabLayout builds one tab per page from getPageTitle and
        // keeps the selected tab in step with swipes.
        tab_menu.setupWithViewPager(mViewPager);

    }

    final class DatasourcePagerAdapter extends FragmentPagerAdapter {

        public DatasourcePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // ViewPager滑动到某个位置的时候回来获取该位置的Fragment对象。
            return mFragmentArrays[position];
        }

        @Override
        public int getCount() {
            // 返回ViewPager一共有多少Fragment
            return mFragmentArrays.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // TabLayout通过该方法获取每一个Tab的标题
            return mTabTitles[position];
        }

    }

}
