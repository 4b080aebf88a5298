/*
 * Top-level wallpaper spec holding the background size, an optional fixedWallpaper string and the
 * list of layered images. Each getter returns its field as read from JSON, which is null if the
 * key was absent.
 */
package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * <p>
 * The wallpaper json spec.
 * </p>
 */
public class WallpaperJson {

    @SerializedName("background")
    private WallpaperBackgroundJson mBackground;

    @SerializedName("fixedWallpaper")
    private String mFixedWallpaper;

    @SerializedName("image_list")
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
