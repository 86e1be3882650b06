package com.aldenor.orpheodroidui.menu;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * One pager page per menu tab, in the order of the list MenuActivity fills. The stop-id to index
 * map and the context come with MenuActivity's call; the pages only need the list.
 */
public class MenuPagerAdapter extends FragmentPagerAdapter {

    private List<MenuFragment> mMenuFragments;

    public MenuPagerAdapter(FragmentManager fm, List<MenuFragment> menuFragments, HashMap<String, Integer> posMenuFragmentByStopUUID, Context context) {
        super(fm);
        mMenuFragments = menuFragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mMenuFragments.get(position);
    }

    @Override
    public int getCount() {
        return mMenuFragments.size();
    }
}
