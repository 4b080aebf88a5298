/*
 * Stand-in for Appnext's com.appnext.appnextsdk.API.AppnextAd (one ad, not served by any registry).
 * The stand-in AppnextAPI never loads ads; getAdJSON is read by reflection in AdsApp.
 */
package com.appnext.appnextsdk.API;

public class AppnextAd {

    private String adPackage;
    private String adTitle;
    private String imageURL;
    private String adJSON;

    public String getAdPackage() {
        return adPackage;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getImageURL() {
        return imageURL;
    }

    private String getAdJSON() {
        return adJSON;
    }
}
