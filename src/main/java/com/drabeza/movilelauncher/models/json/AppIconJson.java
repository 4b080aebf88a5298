package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * An icon theme entry giving one app its icon file. Without an activity name the icon applies to
 * the whole package.
 * </p>
 */
public class AppIconJson {
    @SerializedName("packageName")
    private String packageName;
    @SerializedName("activityName")
    private String activityName;
    @SerializedName("icon")
    private String icon;

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    /**
     * The icon's file name, relative to the theme folder.
     */
    public String getIcon() {
        return icon;
    }
}
