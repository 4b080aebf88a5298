/*
 * Static helpers that forward events, with optional string parameters, and screen names to
 * Localytics.
 */
package com.drabeza.movilelauncher.util;

import com.localytics.android.Localytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class for Analytics tracking
 */
public final class Analytics {

    public static void logEvent(String eventID){
        Localytics.tagEvent(eventID);
    }

    public static void logEvent(String eventID, Map<String, String> params){
        Localytics.tagEvent(eventID, params);
    }

    public static void logScreen(String screenName){
        Localytics.tagScreen(screenName);
    }

    /**
     * Current local time formatted as year/month/day then 24-hour hours:minutes; a new formatter
     * is built on every call.
     */
    public static String getCurrentTimestamp(){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

}
