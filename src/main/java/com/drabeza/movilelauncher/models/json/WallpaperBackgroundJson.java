package com.drabeza.movilelauncher.models.json;

import com.google.gson.a.c_2;

/**
 * <p>
 * The wallpaper 'background' json spec.
 * </p>
 */
public class WallpaperBackgroundJson {

    /**
     * Both values are 0 until populated. The class has no setters.
     */
    @c_2(a = "width")
    private int mWidth;

    @c_2(a = "height")
    private int mHeight;

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

}
