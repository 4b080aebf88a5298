/*
 * Pairs a FolderShortcut with an app count. The count is stored as given and not derived from the
 * shortcut, so the caller keeps the two in step. Setters return the same object for chaining.
 */
package com.drabeza.movilelauncher.models;

import com.drabeza.movilelauncher.models.db.FolderShortcut;

public class SmartFolder {
    private int mAppCount;
    private FolderShortcut mFolderShortcut;

    public SmartFolder(int appCount, final FolderShortcut folderShortcut) {
        mAppCount = appCount;
        mFolderShortcut = folderShortcut;
    }

    public int getAppCount() {
        return mAppCount;
    }

    public SmartFolder setAppCount(int appCount) {
        mAppCount = appCount;
        return this;
    }

    public FolderShortcut getFolderShortcut() {
        return mFolderShortcut;
    }

    public SmartFolder setFolderShortcut(final FolderShortcut folderShortcut) {
        mFolderShortcut = folderShortcut;
        return this;
    }
}
