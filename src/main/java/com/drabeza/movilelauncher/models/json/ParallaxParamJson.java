/*
 * Holds the parallax limits of one wallpaper layer and converts them to density-scaled values.
 * calculateSizes must run before the getMeasured getters mean anything, and until then they return
 * 0. Orientation is reduced to its sign, and hasParallax checks only orientation.
 */
package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * The wallpaper image's 'parallax_param'.
 * </p>
 */
public class ParallaxParamJson {

    @SerializedName("max_translate_x")
    private int mMaxTranslateX;

    @SerializedName("max_translate_y")
    private int mMaxTranslateY;

    @SerializedName("max_velocity_x")
    private int mMaxVelocityX;

    @SerializedName("max_velocity_y")
    private int mMaxVelocityY;

    @SerializedName("orientation_x")
    private int mOrientationX;

    @SerializedName("orientation_y")
    private int mOrientationY;

    private int mMeasuredMaxTranslateX;
    private int mMeasuredMaxTranslateY;
    private int mMeasuredMaxVelocityX;
    private int mMeasuredMaxVelocityY;

    private int getMaxTranslateX() {
        return mMaxTranslateX;
    }

    private int getMaxTranslateY() {
        return mMaxTranslateY;
    }

    public float getOrientationX() {
        // Collapses any orientation to its sign as a float, so 5 gives 1, -3 gives -1 and 0 gives
        // 0.
        return mOrientationX < 0 ? -1 : mOrientationX > 0 ? 1 : 0;
    }

    public float getOrientationY() {
        return mOrientationY < 0 ? -1 : mOrientationY > 0 ? 1 : 0;
    }

    public int getMeasuredMaxTranslateX() {
        return mMeasuredMaxTranslateX;
    }

    public int getMeasuredMaxTranslateY() {
        return mMeasuredMaxTranslateY;
    }

    public void calculateSizes(float screenDensity) {
        // Divides by density and truncates toward zero, so 300 at density 2.0 gives 150 and 301 at
        // density 1.5 gives 200.
        mMeasuredMaxTranslateX = (int) (mMaxTranslateX / screenDensity);
        mMeasuredMaxTranslateY = (int) (mMaxTranslateY / screenDensity);
        // Velocities pass through getters that first make them non-negative, while translations
        // keep their sign.
        mMeasuredMaxVelocityX = (int) (getMaxVelocityX() / screenDensity);
        mMeasuredMaxVelocityY = (int) (getMaxVelocityY() / screenDensity);
    }

    private int getMaxVelocityX() {
        // Negates the field in place, so the stored value itself changes. Integer.MIN_VALUE stays
        // negative because negating it overflows.
        if (mMaxVelocityX < 0)
            mMaxVelocityX *= -1;
        return mMaxVelocityX;
    }

    private int getMaxVelocityY() {
        if (mMaxVelocityY < 0)
            mMaxVelocityY *= -1;
        return mMaxVelocityY;
    }

    public int getMeasuredMaxVelocityX() {
        return mMeasuredMaxVelocityX;
    }

    public int getMeasuredMaxVelocityY() {
        return mMeasuredMaxVelocityY;
    }

    public boolean hasParallax() {
        // Any nonzero orientation counts here, even when the translate and velocity limits on that
        // axis are 0.
        return getOrientationY() != 0 || getOrientationX() != 0;
    }
}
