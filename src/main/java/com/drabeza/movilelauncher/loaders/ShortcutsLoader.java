/*
 * Runs in the background as a OnceLoader, so the database is read only while no result is held
 * yet.
 */
package com.drabeza.movilelauncher.loaders;

import android.content.Context;

import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.models.db.Shortcut;

import java.util.List;

/**
 * Reloads the shortcut cache from the database and returns it.
 */
public class ShortcutsLoader extends OnceLoader<List<Shortcut>> {

    public ShortcutsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Shortcut> loadInBackground() {
        final ShortcutRepository repository = ShortcutRepository.getInstance();
        // The reload comes first, so the list returned matches the database rather than an older
        // cache.
        repository.reloadShortcuts();
        return repository.getShortcuts();
    }
}
