/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, crash reporting, not served by any
 * registry): messages and exceptions go to the device log instead of a crash server.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }
}
