/*
 * Receives a selected Theme through its one callback, onThemeSelected.
 */
package com.drabeza.movilelauncher.interfaces;

import com.drabeza.movilelauncher.models.db.Theme;

public interface ThemeListener {
    void onThemeSelected(Theme theme);
}
