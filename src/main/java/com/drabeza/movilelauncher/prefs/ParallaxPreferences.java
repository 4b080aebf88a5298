/*
 * Stores the parallax switch in its own private file. The flag defaults to true, so parallax
 * counts as enabled until setParallaxEnabled writes false.
 */
package com.drabeza.movilelauncher.prefs;

import android.content.Context;

public final class ParallaxPreferences {
    private static final String PARALLAX_PREF = "parallax_preferences";
    private static final String PROP_PARALLAX_ENABLE = "parallax_enable";

    public static void setParallaxEnabled(Context context, final boolean enable) {
        context.getSharedPreferences(PARALLAX_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(PROP_PARALLAX_ENABLE, enable).apply();
    }

    public static boolean isParallaxEnabled(Context context) {
        return context.getSharedPreferences(PARALLAX_PREF, Context.MODE_PRIVATE)
                .getBoolean(PROP_PARALLAX_ENABLE, true);
    }
}
