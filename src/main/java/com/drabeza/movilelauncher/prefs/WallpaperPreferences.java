/*
 * Stores one flag in its own private file. The setter writes whatever value it gets, so the flag
 * can be turned back off.
 */
package com.drabeza.movilelauncher.prefs;

import android.content.Context;

public final class WallpaperPreferences {
    private static final String WALLPAPER_PREF = "WallpaperPreferences";
    private static final String FIXED_WALLPAPER_SET = "isFixedWallPaperSet";

    /**
     * Reads false until setFixedWallpaperSet stores a value.
     */
    public static boolean isFixedWallpaperSet(Context context) {
        return context.getSharedPreferences(WALLPAPER_PREF, Context.MODE_PRIVATE).getBoolean(FIXED_WALLPAPER_SET, false);
    }

    public static void setFixedWallpaperSet(Context context, final boolean set) {
        context.getSharedPreferences(WALLPAPER_PREF, Context.MODE_PRIVATE).edit().putBoolean(FIXED_WALLPAPER_SET, set).apply();
    }
}
