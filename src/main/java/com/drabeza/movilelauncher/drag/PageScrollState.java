package com.drabeza.movilelauncher.drag;

import java.util.Observable;

/**
 * Observers get 1 as the argument when the scroll position changes and 2 when the page count
 * changes.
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
	private int pageCount = 0;

	private PageScrollState() {
	}

	public int getPageCount() {
		return pageCount;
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

	public void setPageCount(final int pageCount) {
		// Setting the count it already holds notifies nobody.
		if (pageCount != this.pageCount) {
			this.pageCount = pageCount;
			setChanged();
			notifyObservers(Integer.valueOf(2));
		}
	}

}
