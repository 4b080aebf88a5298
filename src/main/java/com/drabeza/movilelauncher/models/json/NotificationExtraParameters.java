/*
 * Carries three optional string extras for a notification: a big image, a big content title and a
 * summary text. Each one is read and written through its own getter and setter, and each maps to
 * the JSON key given in its SerializedName.
 */
package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

public final class NotificationExtraParameters {
    /**
     * The SerializedName names drop the m prefix used by the fields.
     */
    @SerializedName("bigImage")
    private String mBigImage;
    @SerializedName("bigContentTitle")
    private String mBigContentTitle;
    @SerializedName("summaryText")
    private String mSummaryText;

    public String getBigImage() {
        return mBigImage;
    }

    public void setBigImage(String bigImage) {
        mBigImage = bigImage;
    }

    public String getBigContentTitle() {
        return mBigContentTitle;
    }

    public void setBigContentTitle(String bigContentTitle) {
        mBigContentTitle = bigContentTitle;
    }

    public String getSummaryText() {
        return mSummaryText;
    }

    public void setSummaryText(String summaryText) {
        mSummaryText = summaryText;
    }
}
