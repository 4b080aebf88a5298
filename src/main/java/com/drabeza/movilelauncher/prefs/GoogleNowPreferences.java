package com.drabeza.movilelauncher.prefs;

import android.content.Context;

import com.drabeza.movilelauncher.AppApplication;

/**
 * Holds a single flag in its own preferences file. Like DesktopPreferences, it reads
 * AppApplication.appContext instead of taking a Context.
 */
public final class GoogleNowPreferences {
    private static final String GOOGLE_NOW_PREF = "google_now_launcher_preferences";
    private static final String PROP_GOOGLE_NOW_AVAILABLE = "google_now_launcher_available";

    public static void setGoogleNowAvailable(final boolean available) {
        AppApplication.appContext.getSharedPreferences(GOOGLE_NOW_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(PROP_GOOGLE_NOW_AVAILABLE, available).apply();
    }

    /**
     * Reads false until setGoogleNowAvailable stores a value.
     */
    public static boolean isGoogleNowAvailable() {
        return AppApplication.appContext.getSharedPreferences(GOOGLE_NOW_PREF, Context.MODE_PRIVATE)
                .getBoolean(PROP_GOOGLE_NOW_AVAILABLE, false);
    }
}
