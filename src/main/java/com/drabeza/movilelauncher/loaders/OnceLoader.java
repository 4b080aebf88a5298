package com.drabeza.movilelauncher.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that loads once. The LoaderManager keeps the delivered result for its callbacks, so a
 * restart delivers nothing again.
 */
public abstract class OnceLoader<D> extends AsyncTaskLoader<D> {

    private D result;

    public OnceLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (result == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(D data) {
        result = data;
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
        result = null;
    }
}
