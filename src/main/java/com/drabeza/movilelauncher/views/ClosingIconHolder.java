package com.drabeza.movilelauncher.views;

import android.widget.ImageView;

/**
 * Holds the two image views of one falling icon on the memory cleaner screen: the app's icon and
 * the theme background drawn behind it.
 */
public class ClosingIconHolder {
    public final ImageView iconView;
    public final ImageView backgroundView;

    public ClosingIconHolder(ImageView iconView, ImageView backgroundView) {
        this.iconView = iconView;
        this.backgroundView = backgroundView;
    }
}
