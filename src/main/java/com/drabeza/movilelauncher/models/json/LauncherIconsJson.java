package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * Defines the mapping of the Launcher's icons.
 * </p>
 */
public final class LauncherIconsJson {
    private String preferences;
    /**
     * Only this field and appDrawer carry a SerializedName that differs from the field name. Keep these
     * strings when renaming the fields.
     */
    @SerializedName("folder_background")
    private String folderBackground;
    @SerializedName("app_drawer")
    private String appDrawer;
    /**
     * Without a SerializedName, this field and the ones below go by their own names.
     */
    private String appStore;
    private String themeStore;
    private String supportFeedback;
    private String memoryCleaner;

    /**
     * Every value is null until set.
     */
    public String getPreferences() {
        return preferences;
    }

    public String getMemoryCleaner() {
        return memoryCleaner;
    }

    public void setMemoryCleaner(String memoryCleaner) {
        this.memoryCleaner = memoryCleaner;
    }

    public String getSupportFeedback() {
        return supportFeedback;
    }

    public void setSupportFeedback(String supportFeedback) {
        this.supportFeedback = supportFeedback;
    }

    public void setPreferences(String preferences) {
        this.preferences = preferences;
    }

    public String getThemeStore() {
        return themeStore;
    }

    public void setThemeStore(String themeStore) {
        this.themeStore = themeStore;
    }

    public String getAppStore() {
        return appStore;
    }

    public void setAppStore(String appStore) {
        this.appStore = appStore;
    }

    public String getAppDrawer() {
        return appDrawer;
    }

    public void setAppDrawer(String appDrawer) {
        this.appDrawer = appDrawer;
    }

    public String getFolderBackground() {
        return folderBackground;
    }

    public void setFolderBackground(String folderBackground) {
        this.folderBackground = folderBackground;
    }
}
