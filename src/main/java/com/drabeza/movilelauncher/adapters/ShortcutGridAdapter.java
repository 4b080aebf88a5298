/*
 * Fills one grid page of launcher cells and places each stored shortcut in the cell whose index
 * matches its grid coordinates. getView inflates a cell and sets its page, cell index, column
 * count and folder flag, then wires it to the shared drag handler. If a shortcut maps to that
 * cell, getView binds it as an app or a folder. App shortcuts are looked up in the application's
 * app list. Those that resolve to nothing are deleted from the repository, and their cell stays
 * empty.
 */
package com.drabeza.movilelauncher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.views.ViewCell;
import com.themeboxapp.launcher.R;

import java.util.List;

public class ShortcutGridAdapter extends BaseAdapter {

    private final int cellCount;
    private final int numColumns;

    private final boolean insideFolder;

    private int pageNumber = -1;

    private final List<Shortcut> shortcuts;

    public ShortcutGridAdapter(List<Shortcut> shortcuts, int pageNumber, int numRows, int numColumns, boolean insideFolder) {
        this.shortcuts = shortcuts;
        this.pageNumber = pageNumber;
        // The count covers every cell, occupied or not; 4 rows and 5 columns give 20 positions.
        this.cellCount = numRows * numColumns;
        this.numColumns = numColumns;
        this.insideFolder = insideFolder;
    }

    @Override
    public int getCount() {
        return this.cellCount;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; cell contents are found through findShortcut instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewCell view;

        final Context context = parent.getContext();

        // Configuration and binding happen only on first inflation; a recycled convertView is
        // returned as it is.
        if (convertView == null) {
            view = (ViewCell) LayoutInflater.from(context).inflate(R.layout.shotcut_item, parent, false);

            view.setCellNumber(position);
            view.setPageNumber(this.pageNumber);
            view.setNumColumns(numColumns);
            view.setIsInsideFolder(insideFolder);
            view.setEmpty(true);
            view.setRemovedAfterDrop(true);
            view.setOnDragListener(DragController.getInstance().getDragHandler());

            Shortcut shortcut = this.findShortcut(position);

            if (shortcut instanceof AppShortcut) {
                AppShortcut appShortcut = (AppShortcut)shortcut;
                App app = AppApplication.getAppListManager().findApp(appShortcut.getPackageName(), appShortcut.getActivityName());

                if (app != null) {
                    view.setFolderId(appShortcut.getFolderId());
                    view.bindApp(app);
                } else {
                    ShortcutRepository.getInstance().deleteAppShortcut(appShortcut);
                }

            } else if (shortcut instanceof FolderShortcut) {
                view.bindFolder((FolderShortcut) shortcut);
            }
        } else {
            view = (ViewCell) convertView;
        }

        return view;
    }

    private Shortcut findShortcut(int position) {
        if (shortcuts != null) {
            for (Shortcut shortcut : shortcuts) {
                // Row-major index: with 4 columns, a shortcut at x=1, y=2 matches position 2*4+1 =
                // 9. The first match wins, and a null list or no match returns null.
                if (position == (shortcut.getPositionY() * numColumns) + shortcut.getPositionX() ) {
                    return shortcut;
                }
            }
        }

        return null;
    }
}
