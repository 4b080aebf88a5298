// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.api;

import android.content.Context;

/**
 * Builds a {@link KiwiSDK}: KiwiSDKBuilder.create().withContext(context).build().
 */
public class KiwiSDKBuilder {

	private Context context;

	private KiwiSDKBuilder() {
	}

	public static KiwiSDKBuilder create() {
		return new KiwiSDKBuilder();
	}

	public KiwiSDKBuilder withContext(Context context) {
		this.context = context;
		return this;
	}

	public KiwiSDK build() {
		if (context == null) {
			throw new IllegalStateException("KiwiSDK needs a context");
		}
		return new KiwiSDK(context.getApplicationContext());
	}
}
