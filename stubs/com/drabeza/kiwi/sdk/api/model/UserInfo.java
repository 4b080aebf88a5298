// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.api.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

/**
 * What the SDK knows about this install and device, read from the device when created. A value
 * the device does not give (no permission, no telephony, no advertising service) is null.
 */
public class UserInfo {

	private final String appInstallId;
	private final String advertisingId;
	private final String androidId;
	private final String appSdkVersion;
	private final String appVersion;
	private final String deviceCountry;
	private final String deviceLanguage;
	private final String deviceManufacturer;
	private final String deviceModel;
	private final String deviceSystemName;
	private final String deviceSystemVersion;
	private final String deviceTimezone;
	private final String imei;
	private final String platformAccountEmail;
	private final Long scenarioId;
	private final Long appInstalledAt;

	public UserInfo(Context context, String appInstallId, String sdkVersion, Long scenarioId) {
		this.appInstallId = appInstallId;
		// The advertising id comes from Google Play services, which this build does not have.
		this.advertisingId = null;
		this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		this.appSdkVersion = sdkVersion;
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		this.appVersion = packageInfo == null ? null : packageInfo.versionName;
		this.appInstalledAt = packageInfo == null ? null : packageInfo.firstInstallTime;
		final Geolocation geolocation = Geolocation.fromDevice(context);
		this.deviceCountry = geolocation == null ? null : geolocation.getCountryCode();
		this.deviceLanguage = Locale.getDefault().getLanguage();
		this.deviceManufacturer = Build.MANUFACTURER;
		this.deviceModel = Build.MODEL;
		this.deviceSystemName = "Android";
		this.deviceSystemVersion = Build.VERSION.RELEASE;
		this.deviceTimezone = TimeZone.getDefault().getID();
		this.imei = readImei(context);
		this.platformAccountEmail = readAccountEmail(context);
		this.scenarioId = scenarioId;
	}

	private static String readImei(Context context) {
		try {
			final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephony == null ? null : telephony.getDeviceId();
		} catch (RuntimeException e) {
			// No READ_PHONE_STATE permission, or not allowed to apps on this Android version.
			return null;
		}
	}

	private static String readAccountEmail(Context context) {
		try {
			final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			return accounts.length > 0 ? accounts[0].name : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public String getAppInstallId() {
		return appInstallId;
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getAppSdkVersion() {
		return appSdkVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getDeviceCountry() {
		return deviceCountry;
	}

	public String getDeviceLanguage() {
		return deviceLanguage;
	}

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceSystemName() {
		return deviceSystemName;
	}

	public String getDeviceSystemVersion() {
		return deviceSystemVersion;
	}

	public String getDeviceTimezone() {
		return deviceTimezone;
	}

	public String getImei() {
		return imei;
	}

	public String getPlatformAccountEmail() {
		return platformAccountEmail;
	}

	public Long getScenarioId() {
		return scenarioId;
	}

	public Long getAppInstalledAt() {
		return appInstalledAt;
	}
}
