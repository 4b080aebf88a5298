/*
 * Base receiver that turns an ACTION_OPEN_FOLDER broadcast into a call to the subclass's
 * openFolder; any other action is ignored.
 */
package com.drabeza.movilelauncher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class FolderActionReceiver extends BroadcastReceiver {
    public static final String ACTION_OPEN_FOLDER = "ACTION_OPEN_FOLDER";
    public static final String EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_OPEN_FOLDER)) {
            // A missing folder id extra arrives as 0.
            openFolder(intent.getIntExtra(EXTRA_FOLDER_ID, 0));
        }
    }

    protected abstract void openFolder(int folderId);
}
