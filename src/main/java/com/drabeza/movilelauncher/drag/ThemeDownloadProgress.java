/*
 * Turns a download's progress into a whole percentage, logs it and passes it to every observer of
 * the single shared instance.
 */
package com.drabeza.movilelauncher.drag;

import java.util.Observable;

import com.drabeza.movilelauncher.util.Log2;

/**
 * Notifies observers about the download progress.
 */
public final class ThemeDownloadProgress extends Observable {

	private static ThemeDownloadProgress instance = null;

	public static synchronized ThemeDownloadProgress getInstance() {
		if (instance == null) {
			instance = new ThemeDownloadProgress();
		}
		return instance;
	}

	private ThemeDownloadProgress() {
	}

	public void updateProgress(final int max, final int progress) {
		// Integer division truncates: max 300 and progress 100 give 33.
		int percent = (progress * 100) / max;
		Log2.logDebug("Theme download progress: " + percent);

		setChanged();
		notifyObservers(Integer.valueOf(percent));
	}

}
