package com.drabeza.movilelauncher.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.n;
import android.support.v4.app.q;

import com.drabeza.movilelauncher.fragments.DesktopPageFragment;

import java.util.List;

public class AppFragmentPagerAdapter extends q {

	private final List<DesktopPageFragment> fragments;

	public AppFragmentPagerAdapter(final n fm, final List<DesktopPageFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment a(final int position) {
		return fragments.get(position);
	}

	@Override
	public Parcelable a() {
		return null;
	}

	@Override
	public int b() {
		return fragments.size();
	}

	// -1 keeps a page that is still in the list, -2 drops it
	@Override
	public int a(final Object object) {
		if (object instanceof DesktopPageFragment) {
			final int currentIndex = fragments.indexOf(object);
			if (currentIndex != -1) {
				return -1;
			}
		}
		return -2;
	}

}
