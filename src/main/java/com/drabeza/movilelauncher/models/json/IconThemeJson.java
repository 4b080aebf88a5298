/*
 * Gathers the four sections of an icon theme into one object: the icon background, the launcher's
 * own icons, the default app icons and a list of per-package app icons.
 */
package com.drabeza.movilelauncher.models.json;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Defines the hierarchy and mapping the icon theme definition json files.
 * </p>
 */
public final class IconThemeJson {
    private IconBackgroundJson background;
    private LauncherIconsJson launcherIcons;
    private DefaultAppIconsJson defaultAppIcons;
    private List<AppIconJson> packageNameAppIcons;

    /**
     * Starts the per-package list empty, so a fresh instance never returns null from
     * getPackageNameAppIcons, while the other three sections stay null until set.
     */
    public IconThemeJson() {
        packageNameAppIcons = new ArrayList<>();
    }

    public IconBackgroundJson getBackground() {
        return background;
    }

    public void setBackground(IconBackgroundJson background) {
        this.background = background;
    }

    public LauncherIconsJson getLauncherIcons() {
        return launcherIcons;
    }

    public void setLauncherIcons(LauncherIconsJson launcherIcons) {
        this.launcherIcons = launcherIcons;
    }

    public DefaultAppIconsJson getDefaultAppIcons() {
        return defaultAppIcons;
    }

    public void setDefaultAppIcons(DefaultAppIconsJson defaultAppIcons) {
        this.defaultAppIcons = defaultAppIcons;
    }

    public List<AppIconJson> getPackageNameAppIcons() {
        return packageNameAppIcons;
    }

    /**
     * Stores the given reference as it is, so a null argument brings back a null list.
     */
    public void setPackageNameAppIcons(List<AppIconJson> packageNameAppIcons) {
        this.packageNameAppIcons = packageNameAppIcons;
    }
}
