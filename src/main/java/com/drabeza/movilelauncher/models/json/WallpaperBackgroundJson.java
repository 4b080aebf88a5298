/*
 * Holds the width and height of the wallpaper background. Both are read-only here and stay 0 when
 * their keys are absent.
 */
package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * The wallpaper 'background' json spec.
 * </p>
 */
public class WallpaperBackgroundJson {

    @SerializedName("width")
    private int mWidth;

    @SerializedName("height")
    private int mHeight;

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

}
