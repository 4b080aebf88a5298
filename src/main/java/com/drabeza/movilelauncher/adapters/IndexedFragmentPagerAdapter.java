package com.drabeza.movilelauncher.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drabeza.movilelauncher.fragments.FolderPageFragment;

/**
 * Pages are built fresh in getItem from folderId and the page index. The page count is fixed
 * when the adapter is constructed.
 */
public class IndexedFragmentPagerAdapter extends FragmentPagerAdapter {

    private final int count;
    private final int folderId;

    public IndexedFragmentPagerAdapter(FragmentManager fm, int folderId, int count) {
        super(fm);
        this.folderId =folderId;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        // A new FolderPageFragment is created on each call. This adapter keeps no references to
        // the pages it returns.
        return FolderPageFragment.newInstance(folderId, position);
    }

    @Override
    public int getCount() {
        return count;
    }
}
