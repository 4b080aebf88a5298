/*
 * Wraps one Appnext ad as a launcher entry. build copies the ad's package, title and image URL
 * into plain fields and keeps the ad object itself. The JSON getter reaches into that object by
 * reflection on each call and caches the last string it obtained.
 */
package com.drabeza.movilelauncher.models;

import android.net.Uri;

import com.appnext.appnextsdk.API.AppnextAd;
import com.drabeza.movilelauncher.util.Log2;

import java.lang.reflect.Method;

public class AdsApp {
    private AppnextAd mAppNextAd;
    /**
     * Holds the last JSON string read by getAppNextAdJSON. It stays null until a reflective call
     * succeeds and keeps that value if a later call fails.
     */
    private String mAppNextAdJSON;
    private String mPackageName;
    private String mLabel;
    private Uri mRemoteIcon;

    /**
     * appnextAd must not be null. Its package, title and image URL are read once here and not read
     * again.
     */
    public static AdsApp build(final AppnextAd appnextAd) {
        AdsApp ad = new AdsApp();
        ad.setAppnextAd(appnextAd);
        ad.setPackageName(appnextAd.getAdPackage());
        ad.setLabel(appnextAd.getAdTitle());
        ad.setRemoteIcon(Uri.parse(appnextAd.getImageURL()));
        return ad;
    }

    public AppnextAd getAppnextAd() {
        return mAppNextAd;
    }

    private void setAppnextAd(AppnextAd appnextAd) {
        mAppNextAd = appnextAd;
    }

    public String getAppNextAdJSON() {

        try {
            Class appNextAdClass = mAppNextAd.getClass();
            if (appNextAdClass != null) {
                // getDeclaredMethod finds only a method declared on the ad's exact runtime class,
                // not an inherited one, and setAccessible lets a non-public method be called. Any
                // failure, including a null ad, is logged, and the cached value is returned.
                Method getAdJSONMethod = appNextAdClass.getDeclaredMethod("getAdJSON");
                getAdJSONMethod.setAccessible(true);
                mAppNextAdJSON = (String) getAdJSONMethod.invoke(mAppNextAd);
            }
        } catch (Exception e) {
            Log2.logError("Failed to get AppNextAd JSON! " + e.getLocalizedMessage());
        }

        return mAppNextAdJSON;
    }

    public String getPackageName() {
        return mPackageName;
    }

    private void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getLabel() {
        return mLabel;
    }

    private void setLabel(String label) {
        mLabel = label;
    }

    public Uri getRemoteIcon() {
        return mRemoteIcon;
    }

    private void setRemoteIcon(final Uri remoteIcon) {
        mRemoteIcon = remoteIcon;
    }
}
