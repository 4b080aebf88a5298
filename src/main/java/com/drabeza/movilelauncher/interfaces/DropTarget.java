package com.drabeza.movilelauncher.interfaces;

import android.view.View;

/**
 * A view that a dragged item can be dropped on.
 */
public interface DropTarget {
    View getDragDropView();

    boolean acceptDrop(DragSource dragSource);

    boolean canDrop(DragSource dragSource);

    void onDrop(DragSource dragSource);

    void onDragEnter(DragSource dragSource);

    void onDragExit();

    void onDragEnd();

    boolean isFolder();

    void setIsFolder(boolean folder);

    boolean isEmpty();
}
