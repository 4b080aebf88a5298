package com.drabeza.movilelauncher.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.drabeza.movilelauncher.interfaces.DragSource;
import com.drabeza.movilelauncher.interfaces.DropTarget;

/**
 * One drop area of the shortcut options bar. Its child names the tool (delete_tool, info_tool or
 * uninstall_tool), which DragController reads to act on the dropped cell. The tool shows as
 * selected while a drag is over it.
 */
public class ViewShortcutTool extends FrameLayout implements DropTarget {

    public ViewShortcutTool(Context context) {
        super(context);
    }

    public ViewShortcutTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewShortcutTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View getDragDropView() {
        return this;
    }

    /**
     * Any cell may be dropped; DragController decides what each tool does with it.
     */
    @Override
    public boolean acceptDrop(DragSource dragSource) {
        return true;
    }

    @Override
    public boolean canDrop(DragSource dragSource) {
        return acceptDrop(dragSource);
    }

    /**
     * Called when the drag enters the tool.
     */
    @Override
    public void onDragEnter(DragSource dragSource) {
        setSelected(true);
    }

    /**
     * Called when the drag leaves the tool.
     */
    @Override
    public void onDragExit() {
        setSelected(false);
    }

    /**
     * Called when the drag ends over the tool without a drop.
     */
    @Override
    public void onDragEnd() {
        setSelected(false);
    }

    /**
     * Called once DragController has handled the drop.
     */
    @Override
    public void onDrop(DragSource dragSource) {
        setSelected(false);
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    /**
     * A tool never becomes a folder.
     */
    @Override
    public void setIsFolder(boolean folder) {
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
