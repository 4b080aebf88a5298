/*
 * Keeps the current country code in one shared instance and fills it from the SDK held in
 * AppApplication.kiwiSdk. discoverCountry starts the lookup, and the answer arrives through its
 * callback. On success the code is stored and then passed to the listener with true. On error the
 * stored code is left as it was and the listener gets null with false. getCountryCode stays null
 * until a lookup succeeds or setCountryCode is called.
 */
package com.drabeza.movilelauncher.loader;

import com.drabeza.kiwi.sdk.api.model.DiscoverGeolocationListener;
import com.drabeza.kiwi.sdk.api.model.Geolocation;
import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.interfaces.PackageStateListener;

public final class GeolocationManager {

    private static GeolocationManager instance;
    private String countryCode;

    synchronized public static GeolocationManager getInstance() {
        if (instance == null) {
            instance = new GeolocationManager();
        }

        return instance;
    }

    private GeolocationManager() {
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * The listener's package-state callback is reused to carry the country code; a null listener
     * still lets the code be stored.
     */
    public void discoverCountry(final PackageStateListener listener) {
        AppApplication.kiwiSdk.services().discoverCurrentCountry(new DiscoverGeolocationListener() {
            @Override
            public void onSuccess(Geolocation geolocation, String s) {
                GeolocationManager.getInstance().setCountryCode(geolocation.getCountryCode());
                if (listener != null) {
                    listener.onPackageStateChanged(geolocation.getCountryCode(), true);
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onPackageStateChanged(null, false);
                }
            }
        });
    }
}
