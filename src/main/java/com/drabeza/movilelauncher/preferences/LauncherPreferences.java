package com.drabeza.movilelauncher.preferences;

import com.drabeza.movilelauncher.prefs.GoogleNowPreferences;

/**
 * Launcher-wide start-up settings, read from the stored preferences.
 */
public final class LauncherPreferences {

    /**
     * True when the Google launcher's favorites were imported when the database was created. The
     * imported screens start at page 2 (pager position 1), so the desktop opens there, on the
     * user's former home screen, rather than on the first page.
     */
    public static boolean shouldStartOnSecondPage() {
        return GoogleNowPreferences.isGoogleNowAvailable();
    }
}
