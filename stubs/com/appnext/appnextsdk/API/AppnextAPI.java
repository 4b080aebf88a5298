/*
 * Stand-in for Appnext's com.appnext.appnextsdk.API.AppnextAPI (ads, not served by any registry):
 * there are no ads, so impressions go nowhere and a click reports that no store page was opened.
 */
package com.appnext.appnextsdk.API;

import android.content.Context;

public class AppnextAPI {

    public interface OnAdOpened {
        void storeOpened();

        void onError(String error);
    }

    private OnAdOpened onAdOpened;

    public AppnextAPI(Context context, String placementId) {
    }

    public void setOnAdOpenedListener(OnAdOpened listener) {
        this.onAdOpened = listener;
    }

    public void adImpression(AppnextAd ad) {
    }

    public void adClicked(AppnextAd ad) {
        if (onAdOpened != null) {
            onAdOpened.onError("No ad service");
        }
    }
}
