// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.api.model;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The device's country (ISO 3166 code, upper case) and where it was read: "network", "sim" or
 * "locale".
 */
public class Geolocation {

	private final String countryCode;
	private final String source;

	public Geolocation(String countryCode, String source) {
		this.countryCode = countryCode;
		this.source = source;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Reads the country from the mobile network, else the SIM, else the default locale.
	 *
	 * @return the country, or null when none of them has one.
	 */
	public static Geolocation fromDevice(Context context) {
		final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			if (!TextUtils.isEmpty(telephony.getNetworkCountryIso())) {
				return new Geolocation(telephony.getNetworkCountryIso().toUpperCase(Locale.US), "network");
			}
			if (!TextUtils.isEmpty(telephony.getSimCountryIso())) {
				return new Geolocation(telephony.getSimCountryIso().toUpperCase(Locale.US), "sim");
			}
		}
		final String country = Locale.getDefault().getCountry();
		return TextUtils.isEmpty(country) ? null : new Geolocation(country.toUpperCase(Locale.US), "locale");
	}
}
