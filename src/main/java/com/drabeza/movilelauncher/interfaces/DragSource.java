package com.drabeza.movilelauncher.interfaces;

import android.content.ClipData;
import android.view.View;

/**
 * A view that can be dragged.
 */
public interface DragSource {
    boolean isDragEnabled();

    ClipData createClipData();

    View getDragDropView();

    /**
     * Called once the drag shadow has been taken.
     */
    void startDrag();

    /**
     * Called when the drag ends, with whether it was dropped.
     */
    void endDrag(boolean dropped);

    boolean isFolder();

    boolean isWidget();

    boolean isActionWidget();

    boolean isCustomWidget();

    boolean isInsideFolder();
}
