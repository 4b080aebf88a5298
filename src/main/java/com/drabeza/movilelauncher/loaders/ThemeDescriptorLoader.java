package com.drabeza.movilelauncher.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.models.json.ThemeDescriptorJson;

/**
 * Applies the pending theme (a downloaded one, else the bundled default) when none is applied or
 * the bundled default is newer, rebuilds the icon table for it, and returns the theme's
 * descriptor. Null when no descriptor can be read.
 */
public class ThemeDescriptorLoader extends AsyncTaskLoader<ThemeDescriptorJson> {

    private ThemeDescriptorJson themeDescriptor;

    public ThemeDescriptorLoader(Context context) {
        super(context);
    }

    /**
     * Loads once. The LoaderManager keeps the delivered result for its callbacks, so a restart
     * delivers nothing again.
     */
    @Override
    protected void onStartLoading() {
        if (themeDescriptor == null) {
            forceLoad();
        }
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

    @Override
    public void deliverResult(ThemeDescriptorJson data) {
        themeDescriptor = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        themeDescriptor = null;
    }
}
