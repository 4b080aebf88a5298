/*
 * Describes a widget by package, name and icon, with chained setters and a comparator for listing
 * widgets by name.
 */
package com.drabeza.movilelauncher.models;

import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Comparator;

public class AppWidget {
    private String mPackageName;
    private String mName;
    private Drawable mIcon;

    public static final Comparator<AppWidget> COMPARATOR = new Comparator<AppWidget>() {
        @Override
        public int compare(AppWidget o1, AppWidget o2) {
            // Collator.getInstance() uses the default locale, so names sort by that language's
            // rules rather than by raw character codes. A collator is fetched on each comparison.
            return Collator.getInstance().compare(o1.getName(), o2.getName());
        }
    };

    public String getPackageName() {
        return mPackageName;
    }

    public AppWidget setPackageName(String packageName) {
        mPackageName = packageName;
        return this;
    }

    public String getName() {
        return mName;
    }

    public AppWidget setName(String name) {
        mName = name;
        return this;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public AppWidget setIcon(Drawable icon) {
        mIcon = icon;
        return this;
    }
}
