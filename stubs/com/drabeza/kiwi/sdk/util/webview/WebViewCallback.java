// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.util.webview;

/**
 * Receives the values a landing page hands to the app through WebViewBuilder's JavaScript bridge,
 * each read from the page's element of that id.
 */
public interface WebViewCallback {

	void onLandingPageLoaded(String id, String timeoutDate, String phone, String carrierId, String currency,
			String price, String applicationId);
}
