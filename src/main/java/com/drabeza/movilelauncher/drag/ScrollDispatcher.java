/*
 * Fans tilt readings out to registered listeners: the single instance owns a TiltSensorListener
 * whose callbacks arrive at onTilt and are forwarded to each TiltListener in the order added.
 * Adding, clearing and dispatching all hold one lock, so the list cannot change under a dispatch
 * running on another thread. The parallax methods only pass through to ParallaxPreferences.
 */
package com.drabeza.movilelauncher.drag;

import android.content.Context;

import com.drabeza.movilelauncher.interfaces.TiltListener;
import com.drabeza.movilelauncher.listeners.TiltSensorListener;
import com.drabeza.movilelauncher.prefs.ParallaxPreferences;

import java.util.ArrayList;
import java.util.List;

public final class ScrollDispatcher implements TiltSensorListener.TiltCallback {

	private static ScrollDispatcher instance = null;

	public static synchronized ScrollDispatcher getInstance() {
		if (instance == null) {
			instance = new ScrollDispatcher();
		}
		return instance;
	}

	/**
	 * Static, and taken by every method that reads or changes listeners.
	 */
	private static final Object lock = new Object();
	private final TiltSensorListener tiltSensorListener;
	private final List<TiltListener> listeners;

	private ScrollDispatcher() {
		// The listener reports back through onTilt, so every reading reaches dispatchTilt.
		this.tiltSensorListener = new TiltSensorListener(this);

		synchronized (lock) {
			listeners = new ArrayList<TiltListener>();
		}
	}

	public void addListener(final TiltListener l) {
		synchronized (lock) {
			if (listeners != null) {
				listeners.add(l);
			}
		}
	}

	public void clearListeners() {

		synchronized (lock) {
			if (listeners != null) {
				while (listeners.size() > 0) {
					listeners.remove(0);
				}
			}
		}

	}

	@Override
	public void onTilt(final float posX, final float velX) {
		dispatchTilt(posX, velX);
	}

	private void dispatchTilt(final float posX, final float velX) {
		synchronized (lock) {
			if (listeners != null) {
				// The size is read once, so a listener added from inside onTilt on the same thread
				// (the lock is reentrant) is first called on the next reading.
				final int size = listeners.size();
				for (int i = 0; i < size; i++) {
					listeners.get(i).onTilt(posX, velX);
				}
			}
		}
	}

	public boolean isParallaxEnabled(final Context context) {
		return ParallaxPreferences.isParallaxEnabled(context);
	}

	public void setParallaxEnabled(final Context context, final boolean enabled) {
		ParallaxPreferences.setParallaxEnabled(context, enabled);
	}

	public TiltSensorListener getTiltSensorListener() {
		return tiltSensorListener;
	}

}
