package com.drabeza.movilelauncher.models;

/**
 * The component an app launch starts. Set as the tag of the views that launch an app.
 */
public class LaunchInfo {
    private final String mPackageName;
    private final String mActivityName;

    /**
     * Only the app's package and activity names are copied.
     */
    public LaunchInfo(App app) {
        this(app.getPackageName(), app.getActivityName());
    }

    public LaunchInfo(String packageName, String activityName) {
        mPackageName = packageName;
        mActivityName = activityName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getActivityName() {
        return mActivityName;
    }
}
