/*
 * Reads and writes three booleans in one private preferences file. Every getter defaults to false,
 * so on a fresh install all three read as not viewed.
 */
package com.drabeza.movilelauncher.prefs;

import android.content.Context;

/**
 * Keeps three onboarding flags in one file. Each setter only ever writes true, so nothing here
 * clears a flag once it is set.
 */
public final class OnBoardingPreferences {
    /**
     * Renaming the file or any key string below would make the stored flags read as their defaults
     * again.
     */
    private static final String ON_BOARDING_PREF = "OnBoardingPreference";
    private static final String WELCOME_VIEWED_KEY = "WELCOME_VIEWED_KEY";
    private static final String DEFAULT_LAUNCHER_VIEWED_KEY = "DEFAULT_LAUNCHER_VIEWED_KEY";
    private static final String ORGANIZED_FOLDERS_VIEWED_KEY = "ORGANIZED_FOLDERS_VIEWED_KEY";

    public static boolean isWelcomeViewed(Context context) {
        return context.getSharedPreferences(ON_BOARDING_PREF, Context.MODE_PRIVATE).getBoolean(WELCOME_VIEWED_KEY, false);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a
     * getter called right after already sees true.
     */
    public static void setWelcomeViewed(Context context) {
        context.getSharedPreferences(ON_BOARDING_PREF, Context.MODE_PRIVATE).edit().putBoolean(WELCOME_VIEWED_KEY, true).apply();
    }

    public static boolean isDefaultLauncherViewed(Context context) {
        return context.getSharedPreferences(ON_BOARDING_PREF, Context.MODE_PRIVATE).getBoolean(DEFAULT_LAUNCHER_VIEWED_KEY, false);
    }

    public static void setDefaultLauncherViewed(Context context) {
        context.getSharedPreferences(ON_BOARDING_PREF, Context.MODE_PRIVATE).edit().putBoolean(DEFAULT_LAUNCHER_VIEWED_KEY, true).apply();
    }

    public static boolean isOrganizedFoldersViewed(Context context) {
        return context.getSharedPreferences(ON_BOARDING_PREF, Context.MODE_PRIVATE).getBoolean(ORGANIZED_FOLDERS_VIEWED_KEY, false);
    }

    public static void setOrganizedFoldersViewed(Context context) {
        context.getSharedPreferences(ON_BOARDING_PREF, Context.MODE_PRIVATE).edit().putBoolean(ORGANIZED_FOLDERS_VIEWED_KEY, true).apply();
    }
}
