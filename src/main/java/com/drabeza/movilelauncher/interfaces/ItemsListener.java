package com.drabeza.movilelauncher.interfaces;

/**
 * Told after a drop has changed the items on the desktop.
 */
public interface ItemsListener {
    void onItemsChanged();
}
