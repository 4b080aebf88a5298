/*
 * Pages a ViewPager through a caller-supplied list of desktop page fragments. The list is read
 * live, so after the caller adds or removes entries and calls notifyDataSetChanged, getCount and
 * getItemPosition reflect the change.
 */
package com.drabeza.movilelauncher.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.drabeza.movilelauncher.fragments.DesktopPageFragment;

import java.util.List;

public class AppFragmentPagerAdapter extends FragmentStatePagerAdapter {

	private final List<DesktopPageFragment> fragments;

	public AppFragmentPagerAdapter(final FragmentManager fm, final List<DesktopPageFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(final int position) {
		return fragments.get(position);
	}

	@Override
	public Parcelable saveState() {
		// Returning null means this adapter saves no fragment states, so pages are rebuilt from
		// the list rather than restored.
		return null;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	// A page that is still in the list is kept, any other is dropped
	@Override
	public int getItemPosition(final Object object) {
		if (object instanceof DesktopPageFragment) {
			final int currentIndex = fragments.indexOf(object);
			if (currentIndex != -1) {
				return POSITION_UNCHANGED;
			}
		}
		return POSITION_NONE;
	}

}
