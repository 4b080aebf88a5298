package com.drabeza.movilelauncher.interfaces;

/**
 * Told by DragController when a drag starts (onFolderOpened) and when it ends (onFolderClosed).
 */
public interface FolderStateListener {
    void onFolderOpened();

    void onFolderClosed();
}
