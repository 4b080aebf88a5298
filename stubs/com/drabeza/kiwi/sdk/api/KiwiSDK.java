// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.drabeza.kiwi.sdk.api.model.DiscoverGeolocationListener;
import com.drabeza.kiwi.sdk.api.model.Geolocation;
import com.drabeza.kiwi.sdk.media.model.MediaInfo;

import java.util.Map;

/**
 * Entry point of the SDK. Every instance keeps its state in the app's "kiwi_sdk" preferences, so
 * instances built from different contexts see the same user.
 */
public class KiwiSDK {

	public static final String VERSION = "1.0";
	static final String TAG = "KIWI_SDK";

	private final Context context;

	KiwiSDK(Context context) {
		this.context = context;
	}

	public Analytics analytics() {
		return new Analytics();
	}

	public Media media() {
		return new Media();
	}

	public KiwiFeedback feedback() {
		return new KiwiFeedback(context);
	}

	public KiwiUser user() {
		return new KiwiUser(context);
	}

	public Services services() {
		return new Services(context);
	}

	/**
	 * Analytics stand-in: events and sessions are only logged.
	 */
	public static class Analytics {

		public void trackEvent(String event, Map<String, String> params) {
			Log.d(TAG, "Event " + event + " " + params);
		}

		public void startSession(Activity activity) {
			Log.d(TAG, "Session start " + activity.getClass().getSimpleName());
		}

		public void stopSession(Activity activity) {
			Log.d(TAG, "Session stop " + activity.getClass().getSimpleName());
		}
	}

	/**
	 * Media attribution stand-in: the campaign is only logged.
	 */
	public static class Media {

		public void track(MediaInfo mediaInfo) {
			Log.d(TAG, "Media " + mediaInfo);
		}
	}

	public static class Services {

		private final Context context;

		Services(Context context) {
			this.context = context;
		}

		/**
		 * Reports the device's country (mobile network, else SIM, else locale) to the listener,
		 * or onError when none gives one.
		 */
		public void discoverCurrentCountry(DiscoverGeolocationListener listener) {
			final Geolocation geolocation = Geolocation.fromDevice(context);
			if (geolocation != null) {
				listener.onSuccess(geolocation, geolocation.getSource());
			} else {
				listener.onError();
			}
		}
	}
}
