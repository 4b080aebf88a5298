package com.drabeza.movilelauncher.loaders;

import android.content.Context;

import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.models.json.ThemeDescriptorJson;

/**
 * Applies the pending theme (a downloaded one, else the bundled default) when none is applied or
 * the bundled default is newer, rebuilds the icon table for it, and returns the theme's
 * descriptor. Null when no descriptor can be read.
 */
public class ThemeDescriptorLoader extends OnceLoader<ThemeDescriptorJson> {

    public ThemeDescriptorLoader(Context context) {
        super(context);
    }

    @Override
    public ThemeDescriptorJson loadInBackground() {
        final Context context = getContext();
        final ThemeManager themeManager = ThemeManager.getInstance();
        if (themeManager.updateDefaultThemeIfNeeded(context, themeManager.getThemeDescriptor(context))) {
            // The extraction dropped the cached descriptor, so the one read below is the new theme's.
            themeManager.refreshIconTheme(context);
        }
        return themeManager.getThemeDescriptor(context);
    }
}
