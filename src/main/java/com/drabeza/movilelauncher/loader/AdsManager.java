package com.drabeza.movilelauncher.loader;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.drabeza.movilelauncher.interfaces.CheckListener;
import com.drabeza.movilelauncher.models.AdsApp;

import java.util.List;

/**
 * Manager of Ads tracking
 */
public final class AdsManager {

    private static AdsManager instance = null;

    private AppnextAPI appnextApi;

    private boolean disabled;

    /**
     * Lazily created singleton. The synchronized modifier keeps concurrent first calls from
     * building two instances.
     */
    synchronized public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }

        return instance;
    }

    private AdsManager() {
    }

    /**
     * Reports an impression for each of the given ads.
     */
    public void reportImpressions(List<AdsApp> ads) {
        // Returns silently when there is no list or no API client, so nothing is reported.
        if (ads == null || appnextApi == null) {
            return;
        }

        for (AdsApp ad : ads) {
            appnextApi.adImpression(ad.getAppnextAd());
        }
    }

    /**
     * Reports a click on the given ad and tells the listener whether
     * the store page was opened.
     */
    public void reportClick(AdsApp ad, final CheckListener listener) {
        if (appnextApi == null) {
            return;
        }

        // The callback is registered before adClicked, so it is in place when the click is
        // reported. Either outcome goes to the listener only if one was given.
        appnextApi.setOnAdOpenedListener(new AppnextAPI.OnAdOpened() {

            @Override
            public void storeOpened() {
                if (listener != null) {
                    listener.setChecked(true);
                }
            }

            @Override
            public void onError(String string) {
                if (listener != null) {
                    listener.setChecked(false);
                }
            }
        });
        // The ad must be non-null here. Only the API client is checked above.
        appnextApi.adClicked(ad.getAppnextAd());
    }

    /**
     * Marks this manager as disabled.
     */
    public synchronized void disable(){
        this.disabled = true;
    }

}
