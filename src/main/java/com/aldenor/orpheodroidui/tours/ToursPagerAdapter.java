package com.aldenor.orpheodroidui.tours;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the tour cards. The list is read at each call, so cards added to it later show after
 * notifyDataSetChanged. Every page has the width set by setPageWidth (a fraction of the pager).
 */
public class ToursPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;
    private float mPageWidth = 1f;

    public ToursPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    public void setPageWidth(float pageWidth) {
        mPageWidth = pageWidth;
    }

    @Override
    public float getPageWidth(int position) {
        return mPageWidth;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
