/*
 * Serves a caller-supplied list of fragments to a view pager, one page per entry in list order.
 */
package com.drabeza.movilelauncher.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    /**
     * Held by reference, so getCount and getItem follow the list's contents at each call.
     */
    private final List<Fragment> pages;

    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
