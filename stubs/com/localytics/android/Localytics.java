/*
 * Stand-in for Localytics (com.localytics.android.Localytics, analytics, not served by any
 * registry): events and screens are written to the device log only.
 */
package com.localytics.android;

import android.util.Log;

import java.util.Map;

public final class Localytics {

    private static final String TAG = "Localytics";

    public static void tagEvent(String event) {
        Log.d(TAG, "event " + event);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.d(TAG, "event " + event + " " + attributes);
    }

    public static void tagScreen(String screen) {
        Log.d(TAG, "screen " + screen);
    }
}
