/*
 * Keeps a completion flag, a theme name and a screenshot URL in one private file. Each value is
 * written by its own apply call, so setting one leaves the others untouched, and recording a new
 * download takes all three setters.
 */
package com.drabeza.movilelauncher.prefs;

import android.content.Context;

/**
 * Holds the state of one theme download. Each key holds a single value, so saving a new download
 * overwrites the previous name and URL.
 */
public final class ThemeDownloadPreferences {
    private static final String THEME_DOWNLOAD_PREF = "theme_download_preferences";
    private static final String DOWNLOAD_COMPLETED_KEY = "DOWNLOAD_COMPLETED";
    private static final String DOWNLOAD_THEME_NAME_KEY = "DOWNLOAD_THEME_NAME";
    private static final String DOWNLOAD_THEME_SCREENSHOT_URL_KEY = "DOWNLOAD_THEME_SCREENSHOT_URL";

    public static void setDownloadCompleted(Context context, boolean downloadCompleted) {
        context.getSharedPreferences(THEME_DOWNLOAD_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(DOWNLOAD_COMPLETED_KEY, downloadCompleted).apply();
    }

    /**
     * Reads false before any download has been recorded.
     */
    public static boolean isDownloadCompleted(Context context) {
        return context.getSharedPreferences(THEME_DOWNLOAD_PREF, Context.MODE_PRIVATE).getBoolean(DOWNLOAD_COMPLETED_KEY, false);
    }

    public static void setDownloadThemeName(Context context, String themeName) {
        context.getSharedPreferences(THEME_DOWNLOAD_PREF, Context.MODE_PRIVATE).edit()
                .putString(DOWNLOAD_THEME_NAME_KEY, themeName).apply();
    }

    /**
     * Returns null when no name has been saved.
     */
    public static String getDownloadThemeName(Context context) {
        return context.getSharedPreferences(THEME_DOWNLOAD_PREF, Context.MODE_PRIVATE).getString(DOWNLOAD_THEME_NAME_KEY, null);
    }

    public static void setDownloadThemeScreenshotUrl(Context context, String url) {
        context.getSharedPreferences(THEME_DOWNLOAD_PREF, Context.MODE_PRIVATE).edit()
                .putString(DOWNLOAD_THEME_SCREENSHOT_URL_KEY, url).apply();
    }

    /**
     * Returns null when no URL has been saved. The string is stored and returned as given, without
     * any URL check.
     */
    public static String getDownloadThemeScreenshotUrl(Context context) {
        return context.getSharedPreferences(THEME_DOWNLOAD_PREF, Context.MODE_PRIVATE)
                .getString(DOWNLOAD_THEME_SCREENSHOT_URL_KEY, null);
    }
}
