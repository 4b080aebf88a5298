package com.drabeza.movilelauncher.views.widgets;

import android.app.SearchManager;
import android.content.Intent;

import com.themeboxapp.launcher.R;

/**
 * Makes the launcher's own widgets by their type code, the code stored in CustomWidgetShortcut and
 * in the initial layout's "widget_code".
 */
public final class ShortcutWidgetFactory {

    /**
     * The search bar of the first page, opening the Google app's search.
     */
    public static final int TYPE_SEARCH = 0;

    private static final String SEARCH_PACKAGE = "com.google.android.googlequicksearchbox";

    private ShortcutWidgetFactory() {
    }

    public static ShortcutWidget create(int type) {
        switch (type) {
            case TYPE_SEARCH:
                return new ShortcutWidget(TYPE_SEARCH, SEARCH_PACKAGE, R.layout.widget_search,
                        R.string.widget_search_label, R.dimen.widget_search_min_width,
                        R.dimen.widget_search_min_height, R.drawable.widget_search_preview,
                        new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH).setPackage(SEARCH_PACKAGE));
            default:
                throw new IllegalArgumentException("Unknown widget type: " + type);
        }
    }
}
