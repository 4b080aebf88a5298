package com.drabeza.movilelauncher.prefs;

import android.content.Context;

import com.drabeza.movilelauncher.AppApplication;

/**
 * Stores the desktop page count. It reads AppApplication.appContext instead of taking a Context, so
 * that field must be set before any call.
 */
public final class DesktopPreferences {
    private static final String DESKTOP_PREF = "desktop_preferences";
    private static final String DESKTOP_PROP_NUM_PAGES = "desktop_num_pages";
    private static final int DEFAULT_NUM_PAGES = 2;

    public static void setNumPages(final int numPages) {
        AppApplication.appContext.getSharedPreferences(DESKTOP_PREF, Context.MODE_PRIVATE).edit()
                .putInt(DESKTOP_PROP_NUM_PAGES, numPages).apply();
    }

    /**
     * Returns 2 until setNumPages has stored a value.
     */
    public static int getNumPages() {
        return AppApplication.appContext.getSharedPreferences(DESKTOP_PREF, Context.MODE_PRIVATE)
                .getInt(DESKTOP_PROP_NUM_PAGES, getDefaultNumPages());
    }

    public static int getDefaultNumPages() {
        return DEFAULT_NUM_PAGES;
    }
}
