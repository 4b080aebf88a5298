package com.drabeza.movilelauncher.views.widgets;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A widget drawn by the launcher itself, a shortcut to an action of another app. It is described
 * by its type, the app it opens, its label, minimum size and preview resources, and the layout its
 * WidgetView is inflated from.
 */
public class ShortcutWidget {

    private final int widgetType;
    private final String packageName;
    private final int layoutResId;
    private final int labelResId;
    private final int minWidthResId;
    private final int minHeightResId;
    private final int previewImage;
    private final Intent intent;

    public ShortcutWidget(int widgetType, String packageName, int layoutResId, int labelResId,
            int minWidthResId, int minHeightResId, int previewImage, Intent intent) {
        this.widgetType = widgetType;
        this.packageName = packageName;
        this.layoutResId = layoutResId;
        this.labelResId = labelResId;
        this.minWidthResId = minWidthResId;
        this.minHeightResId = minHeightResId;
        this.previewImage = previewImage;
        this.intent = intent;
    }

    public int getWidgetType() {
        return widgetType;
    }

    /**
     * The app the widget opens; the widget is only placed when it is installed.
     */
    public String getPackageName() {
        return packageName;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public int getMinWidthResId() {
        return minWidthResId;
    }

    public int getMinHeightResId() {
        return minHeightResId;
    }

    public int getPreviewImage() {
        return previewImage;
    }

    /**
     * Inflates a new WidgetView without attaching it; the cell adds it to its widget layout.
     */
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        WidgetView view = (WidgetView) inflater.inflate(layoutResId, parent, false);
        view.setIntent(intent);
        return view;
    }
}
