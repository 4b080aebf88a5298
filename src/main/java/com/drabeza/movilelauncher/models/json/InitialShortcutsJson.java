package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * One item of the initial desktop layout: an "activity" of this launcher, a "folder" of apps, an
 * app "shortcut" or a "widget", placed at a page and position.
 * </p>
 */
public class InitialShortcutsJson {
    @SerializedName("type")
    private String type;
    @SerializedName("page")
    private int page;
    @SerializedName("positionX")
    private int positionX;
    @SerializedName("positionY")
    private int positionY;
    /**
     * Activity names for "activity", package names for "folder" and "shortcut".
     */
    @SerializedName("app")
    private String[] app;
    /**
     * The folder's name.
     */
    @SerializedName("name")
    private String name;
    @SerializedName("widget_code")
    private int widgetCode;

    public String getType() {
        return type;
    }

    public int getPage() {
        return page;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public String[] getApp() {
        return app;
    }

    public String getName() {
        return name;
    }

    public int getWidgetCode() {
        return widgetCode;
    }
}
