/*
 * Describes one wallpaper layer: a file name, a raw position, a depth, a size and its parallax
 * settings. calculateSizes divides the raw values by screen density, offsets the position by half
 * the desired area and passes the density on to the parallax parameters. The getMeasured getters
 * return 0 until it runs.
 */
package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * The wallpaper image json spec.
 * </p>
 */
public class WallpaperImageJson {

    @SerializedName("file_name")
    private String mFileName;

    @SerializedName("x")
    private int mX;

    @SerializedName("y")
    private int mY;

    @SerializedName("z")
    private int mZ;

    @SerializedName("width")
    private int mWidth;

    @SerializedName("height")
    private int mHeight;

    @SerializedName("parallax_param")
    private ParallaxParamJson mParallaxParam;

    private int mMeasuredX;
    private int mMeasuredY;
    private int mMeasuredWidth;
    private int mMeasuredHeight;

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getZ() {
        return mZ;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getFileName() {
        return mFileName;
    }

    public ParallaxParamJson getParallaxParam() {
        return mParallaxParam;
    }

    public int getMeasuredX() {
        return mMeasuredX;
    }

    public int getMeasuredY() {
        return mMeasuredY;
    }

    public int getMeasuredWidth() {
        return mMeasuredWidth;
    }

    public int getMeasuredHeight() {
        return mMeasuredHeight;
    }

    public void calculateSizes(float screenDensity, int desiredHeight, int desiredWidth) {
        // Raw coordinates are relative to the center, so x=200 at density 2.0 with desiredWidth
        // 1080 gives 100 + 540 = 640.
        mMeasuredX = (int) (mX / screenDensity);
        mMeasuredX += desiredWidth / 2;
        mMeasuredY = (int) (mY / screenDensity);
        mMeasuredY += desiredHeight / 2;
        // Size is only scaled and never offset. Note that the parameter order is height first,
        // then width.
        mMeasuredHeight = (int) (mHeight / screenDensity);
        mMeasuredWidth = (int) (mWidth / screenDensity);
        // Needs parallax_param to be present. If it is null, this line throws only after the
        // measured fields above have already been set.
        mParallaxParam.calculateSizes(screenDensity);
    }
}
