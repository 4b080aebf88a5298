package com.drabeza.movilelauncher.interfaces;

/**
 * Told when the system closes its dialogs because the home or recent apps key was pressed.
 */
public interface SystemDialogListener {
    void onHomeKey();

    void onRecentAppsKey();
}
