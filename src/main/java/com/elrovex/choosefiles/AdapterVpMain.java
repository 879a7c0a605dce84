/*
 * Feeds a ViewPager from a fixed list of fragments: position n shows fragments.get(n) and the page
 * count is the list size, so the list order sets the tab order.
 */
package com.elrovex.choosefiles;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 主页面两页：常用、内部存储
 */
public class AdapterVpMain extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public AdapterVpMain(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
