/*
 * Feeds a ViewPager a fixed list of FileFragment pages and titles page i with tabs[i]. The page
 * count comes from the fragment list, so tabs needs at least that many entries.
 */
package com.telbelio.file;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per tab: tabs[i] is the title of fragments.get(i).
 */
public class FragmentAdapter extends FragmentPagerAdapter {
    private final String[] tabs;
    private final List<FileFragment> fragments;

    /**
     * behavior goes to FragmentPagerAdapter unchanged; both lists are kept as given.
     */
    public FragmentAdapter(FragmentManager fm, int behavior, String[] tabs, List<FileFragment> fragments) {
        super(fm, behavior);
        this.tabs = tabs;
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

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position];
    }
}
