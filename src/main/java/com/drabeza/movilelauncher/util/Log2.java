/*
 * Sends error logs that carry an exception to Crashlytics, both as an ERROR log line and as a
 * recorded exception. The overloads without a flag always pass true. With the flag false, nothing
 * is recorded.
 */
package com.drabeza.movilelauncher.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Utility class for logging
 */
public final class Log2 {

    // Debug, info and message-only error logs are not emitted.
    public static void logDebug(String message){
    }

    public static void logDebug(String tag,String message){
    }

    public static void logInfo(String message){
    }

    public static void logError(String message){
    }

    /**
     * Uses the fixed tag "HomeApp" for the log line; the tagged overload below uses the caller's
     * tag instead.
     */
    public static void logError(String message, Exception e, boolean printStackTrace){
        if(printStackTrace){
            Crashlytics.log(Log.ERROR, "HomeApp", message);
            Crashlytics.logException(e);
        }
    }

    public static void logError(String message, Exception e){
        logError(message, e, true);
    }

    public static void logError(String tag, String message, Exception e, boolean printStackTrace){
        if(printStackTrace){
            Crashlytics.log(Log.ERROR, tag, message);
            Crashlytics.logException(e);
        }
    }

    public static void logError(String tag, String message, Exception e){
        logError(tag, message, e, true);
    }

}
