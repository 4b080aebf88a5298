package com.drabeza.movilelauncher.models.json;

import com.google.gson.a.c_2;

import java.util.List;

/**
 * <p>
 * The wallpaper json spec.
 * </p>
 */
public class WallpaperJson {

    /**
     * The class has no setters, and each field stays null until populated. Check mImageList before
     * iterating it.
     */
    @c_2(a = "background")
    private WallpaperBackgroundJson mBackground;

    @c_2(a = "fixedWallpaper")
    private String mFixedWallpaper;

    @c_2(a = "image_list")
    private List<WallpaperImageJson> mImageList;

    public WallpaperBackgroundJson getBackground() {
        return mBackground;
    }

    public List<WallpaperImageJson> getImageList() {
        return mImageList;
    }

    public String getFixedWallpaper() {
        return mFixedWallpaper;
    }
}
