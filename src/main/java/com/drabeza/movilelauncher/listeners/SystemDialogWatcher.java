package com.drabeza.movilelauncher.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.drabeza.movilelauncher.interfaces.SystemDialogListener;

/**
 * Watches ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends with the reason "homekey" when the
 * home key is pressed and "recentapps" when the recent apps key is, and tells the listener.
 */
public class SystemDialogWatcher extends BroadcastReceiver {
    private static final String EXTRA_REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";

    private final Context context;
    private final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private SystemDialogListener listener;
    private boolean registered;

    public SystemDialogWatcher(Context context) {
        this.context = context;
    }

    public void setListener(SystemDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Registering twice, or unregistering while not registered, does nothing.
     */
    public void register() {
        if (!registered) {
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        String reason = intent.getStringExtra(EXTRA_REASON);
        if (REASON_HOME_KEY.equals(reason)) {
            listener.onHomeKey();
        } else if (REASON_RECENT_APPS.equals(reason)) {
            listener.onRecentAppsKey();
        }
    }
}
