package com.drabeza.movilelauncher.interfaces;

import android.view.View;

/**
 * A view that a dragged item can be dropped on.
 */
public interface DropTarget {
    View getDragDropView();

    boolean acceptDrop(DragSource dragSource);

    boolean canDrop(DragSource dragSource);

    void onDragEnter(DragSource dragSource);

    void onDrop(DragSource dragSource);

    void onDragStart();

    void onDragEnd();

    boolean isDragging();

    void setIsFolder(boolean folder);

    boolean isFullScreenFolder();
}
