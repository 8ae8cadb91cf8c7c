package com.zalvivik.dragonking.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Tabs of a list screen: one page a section, titled in order. The host's getItem(position) builds
 * the fragment of section position + 1 through that fragment's newInstance.
 */
public abstract class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;

    public SectionsPagerAdapter(FragmentManager fm, String... titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
