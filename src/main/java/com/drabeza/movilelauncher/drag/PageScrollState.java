package com.drabeza.movilelauncher.drag;

import java.util.Observable;

/**
 * Observers get 1 as the argument when the scroll position changes and 2 when the page changes.
 */
public final class PageScrollState extends Observable {

	private static PageScrollState instance = null;

	public static synchronized PageScrollState getInstance() {
		if (instance == null) {
			instance = new PageScrollState();
		}
		return instance;
	}

	private float scrollOffset = 0;
	private int page = 0;

	private PageScrollState() {
	}

	public int getPage() {
		return page;
	}

	public float getScrollOffset() {
		return scrollOffset;
	}

	public void setScrollPosition(final int position, final float offset) {
		// Whole position plus fraction, for example position 2 with offset 0.25 gives 2.25.
		scrollOffset = position + offset;
		setChanged();
		notifyObservers(Integer.valueOf(1));
	}

	public void setPage(final int page) {
		// Setting the page it already holds notifies nobody.
		if (page != this.page) {
			this.page = page;
			setChanged();
			notifyObservers(Integer.valueOf(2));
		}
	}

}
