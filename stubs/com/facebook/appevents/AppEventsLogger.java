/*
 * Stand-in for Facebook's com.facebook.appevents.AppEventsLogger (app activation analytics, not
 * served by any registry): activations are written to the device log only.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        Log.d(TAG, "activateApp");
    }

    public static void deactivateApp(Context context) {
        Log.d(TAG, "deactivateApp");
    }
}
