/*
 * Keeps two store flags in one private file with opposite defaults: the onboarding flag reads
 * false and the first-time flag reads true until written.
 */
package com.drabeza.movilelauncher.prefs;

import android.content.Context;

public final class StorePreferences {
    private static final String STORE_PREF = "store_preferences";
    private static final String STORE_PROP_ONBOARDING_SHOW = "store_onboarding_show";
    private static final String STORE_PROP_FIRST_TIME = "store_first_time";

    /**
     * Writes whatever value is passed, so this flag can be set back to false.
     */
    public static void setStoreOnboardingShown(Context context, final boolean shown) {
        context.getSharedPreferences(STORE_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(STORE_PROP_ONBOARDING_SHOW, shown).apply();
    }

    /**
     * Reads false until setStoreOnboardingShown stores a value.
     */
    public static boolean isStoreOnboardingShown(Context context) {
        return context.getSharedPreferences(STORE_PREF, Context.MODE_PRIVATE)
                .getBoolean(STORE_PROP_ONBOARDING_SHOW, false);
    }

    /**
     * Stays true until markStoreFirstTimeDone writes false. Nothing here writes true back.
     */
    public static boolean isStoreFirstTime(Context context) {
        return context.getSharedPreferences(STORE_PREF, Context.MODE_PRIVATE)
                .getBoolean(STORE_PROP_FIRST_TIME, true);
    }

    public static void markStoreFirstTimeDone(Context context) {
        context.getSharedPreferences(STORE_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(STORE_PROP_FIRST_TIME, false).apply();
    }
}
