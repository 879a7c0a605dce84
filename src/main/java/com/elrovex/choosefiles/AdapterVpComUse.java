/*
 * Pager adapter that titles each tab with the string at its position in titles, which needs as
 * many entries as the fragment list.
 */
package com.elrovex.choosefiles;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * 常用页的各个应用标签页
 */
public class AdapterVpComUse extends AdapterVpMain {
    private final List<String> titles;

    public AdapterVpComUse(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm, fragments);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
