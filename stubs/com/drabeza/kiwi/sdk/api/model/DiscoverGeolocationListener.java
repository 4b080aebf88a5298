// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.api.model;

/**
 * Result of KiwiSDK.services().discoverCurrentCountry.
 */
public interface DiscoverGeolocationListener {

	/**
	 * @param source where the country was read: "network", "sim" or "locale".
	 */
	void onSuccess(Geolocation geolocation, String source);

	void onError();
}
