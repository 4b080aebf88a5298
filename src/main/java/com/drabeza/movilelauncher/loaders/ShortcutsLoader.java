package com.drabeza.movilelauncher.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.models.db.Shortcut;

import java.util.List;

/**
 * Reloads the shortcut cache from the database and returns it.
 */
public class ShortcutsLoader extends AsyncTaskLoader<List<Shortcut>> {

    private List<Shortcut> shortcuts;

    public ShortcutsLoader(Context context) {
        super(context);
    }

    /**
     * Loads once. The LoaderManager keeps the delivered result for its callbacks, so a restart
     * delivers nothing again.
     */
    @Override
    protected void onStartLoading() {
        if (shortcuts == null) {
            forceLoad();
        }
    }

    @Override
    public List<Shortcut> loadInBackground() {
        final ShortcutRepository repository = ShortcutRepository.getInstance();
        repository.reloadShortcuts();
        return repository.getShortcuts();
    }

    @Override
    public void deliverResult(List<Shortcut> data) {
        shortcuts = data;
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
        shortcuts = null;
    }
}
