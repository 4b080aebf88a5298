package com.drabeza.movilelauncher.models.json;

import com.google.gson.a.c_2;

/**
 * All three values are optional. Each stays null until set, so callers must check before use.
 */
public final class NotificationExtraParameters {
    /**
     * The c_2 names drop the m prefix used by the fields.
     */
    @c_2(a = "bigImage")
    private String mBigImage;
    @c_2(a = "bigContentTitle")
    private String mBigContentTitle;
    @c_2(a = "summaryText")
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
