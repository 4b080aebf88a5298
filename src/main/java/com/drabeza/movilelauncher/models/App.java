/*
 * Holds one launchable activity as package, activity name, label and icon, plus an optional stored
 * AppIcon. Each setter returns the same object, so a caller can chain them while building it.
 */
package com.drabeza.movilelauncher.models;

import android.graphics.drawable.Drawable;

import com.drabeza.movilelauncher.models.db.AppIcon;

public class App {
    private String mPackageName;
    private String mActivityName;
    private String mLabel;
    private Drawable mIcon;
    private AppIcon mAppIcon;

    public String getPackageName() {
        return mPackageName;
    }

    public App setPackageName(String packageName) {
        mPackageName = packageName;
        return this;
    }

    public String getActivityName() {
        return mActivityName;
    }

    public App setActivityName(String activityName) {
        mActivityName = activityName;
        return this;
    }

    public String getLabel() {
        return mLabel;
    }

    public App setLabel(String label) {
        mLabel = label;
        return this;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public App setIcon(Drawable icon) {
        mIcon = icon;
        return this;
    }

    public AppIcon getAppIcon() {
        return mAppIcon;
    }

    public App setAppIcon(AppIcon appIcon) {
        mAppIcon = appIcon;
        return this;
    }

    /**
     * Reports only whether an AppIcon is attached. The Drawable in mIcon plays no part, so an App
     * can have an icon and still answer false.
     */
    public boolean hasCustomIcon() {
        return mAppIcon != null;
    }
}
