/*
 * A row of three shortcut tools (info, delete and uninstall). Each is found by id after inflation
 * and registered with the shared drag handler. Callers then toggle which tools are shown.
 */
package com.drabeza.movilelauncher.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.drabeza.movilelauncher.drag.DragController;
import com.themeboxapp.launcher.R;

public class ShortcutOptionsLayout extends LinearLayout {

    private ViewShortcutTool infoTool;
    private ViewShortcutTool deleteTool;
    private ViewShortcutTool uninstallTool;

    public ShortcutOptionsLayout(Context context) {
        super(context);
    }

    public ShortcutOptionsLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ShortcutOptionsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain all three ids, since drag listeners are set on them right after
        // with no null check.
        infoTool = (ViewShortcutTool) findViewById(R.id.shortcut_tool_info);
        deleteTool = (ViewShortcutTool) findViewById(R.id.shortcut_tool_delete);
        uninstallTool = (ViewShortcutTool) findViewById(R.id.shortcut_tool_uninstall);

        DragController controller = DragController.getInstance();

        // All tools share the DragController drag handler, so a drop on any of them is handled
        // there.
        infoTool.setOnDragListener(controller.getDragHandler());
        deleteTool.setOnDragListener(controller.getDragHandler());
        uninstallTool.setOnDragListener(controller.getDragHandler());
    }

    public void setInfoVisible(boolean visible) {
        // GONE, not INVISIBLE, so a hidden tool takes no space in the layout; the other two
        // setters follow the same rule.
        infoTool.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRemoveVisible(boolean visible) {
        deleteTool.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setUninstallVisible(boolean visible) {
        uninstallTool.setVisibility(visible ? VISIBLE : GONE);
    }
}
