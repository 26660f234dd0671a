/*
 * Keeps a list of five card fragments for a view pager and exposes each page's card view and a
 * shared base elevation through the CardAdapter contract. The pager asks for pages by position.
 * Each time a page is instantiated, the fragment the pager actually attaches replaces the list
 * entry. This way getCardView reads from the live fragment.
 */
package com.selvirel.adapter;

import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selvirel.Interface.CardAdapter;
import com.selvirel.view.courses.CardFragment;

import java.util.ArrayList;
import java.util.List;

public class CourseFragmentPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
        implements CardAdapter {

    /**
     * Position-indexed fragments; the count reported to the pager is this list's size.
     */
    private List<CardFragment> fragments;
    private float baseElevation;

    public CourseFragmentPagerAdapter(FragmentManager fm, float baseElevation) {
        super(fm);
        fragments = new ArrayList<>();
        this.baseElevation = baseElevation;

        // The pager starts with five identical card fragments; addFragment can append more later.
        for (int i = 0; i < 5; i++) {
            addFragment(new CardFragment());
        }
    }

    @Override
    public CardView getCardView(int position) {
        return fragments.get(position).getCardView();
    }

    @Override
    public float getBaseElevation() {
        return baseElevation;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a state restore the superclass may return a restored fragment instead of the one
        // built here, so the list entry is overwritten; every fragment in the pager must be a
        // CardFragment for the cast to succeed.
        Object fragment = super.instantiateItem(container, position);
        fragments.set(position, (CardFragment) fragment);
        return fragment;
    }

    public void addFragment(CardFragment fragment) {
        fragments.add(fragment);
    }

}
