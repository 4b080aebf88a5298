package com.drabeza.movilelauncher.interfaces;

/**
 * Told by DragController when a drag starts and when it ends.
 */
public interface FolderStateListener {
    void onDragStarted();

    void onDragEnded();
}
