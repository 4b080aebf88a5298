package com.drabeza.movilelauncher.listeners;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.drabeza.movilelauncher.receivers.FolderActionReceiver;

/**
 * Asks the launcher to open a folder: the click sends the local broadcast ACTION_OPEN_FOLDER that
 * LauncherActivity's FolderActionReceiver receives.
 */
public class FolderOpenClickListener implements View.OnClickListener {
    private final Context context;
    private final int folderId;

    public FolderOpenClickListener(Context context, int folderId) {
        // The application context, so a cell's listener does not hold its activity.
        this.context = context.getApplicationContext();
        this.folderId = folderId;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(FolderActionReceiver.ACTION_OPEN_FOLDER);
        intent.putExtra(FolderActionReceiver.EXTRA_FOLDER_ID, folderId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
