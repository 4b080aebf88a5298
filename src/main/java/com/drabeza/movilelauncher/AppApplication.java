/*
 * Initializes process-wide services when the application starts and publishes the SDK instance,
 * the application context and the app list manager through static fields. Other classes read those
 * fields after onCreate has run; before that, they hold null.
 */
package com.drabeza.movilelauncher;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.github.anrwatchdog.ANRWatchDog;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.KiwiSDKBuilder;
import com.drabeza.movilelauncher.listeners.AnrReporter;
import com.drabeza.movilelauncher.loader.AppListManager;
import com.drabeza.movilelauncher.util2.AppUtils;

public class AppApplication extends Application {

	public static KiwiSDK kiwiSdk;
	public static Context appContext;
	private static AppListManager appListManager;
	@Override
	public void onCreate() {
		super.onCreate();
		AppUtils.initTracking(this);
		appListManager = AppListManager.create();
		appContext = getApplicationContext();
		kiwiSdk = KiwiSDKBuilder.create().withContext(this).build();
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));
		// Watches the main thread and reports to AnrReporter when it stays blocked for 10000
		// milliseconds, which is ten seconds.
		new ANRWatchDog(10000).setReportMainThreadOnly().setANRListener(new AnrReporter()).start();
	}

	public static AppListManager getAppListManager() {
		return appListManager;
	}
	
}
