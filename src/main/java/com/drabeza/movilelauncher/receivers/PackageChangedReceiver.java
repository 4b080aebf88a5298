/*
 * Relays package broadcasts to UpdateShortcutService, copying the action, the data URI that names
 * the package and the replacing flag, so the app-list work runs on the service's worker thread
 * instead of in this receiver.
 */
package com.drabeza.movilelauncher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drabeza.movilelauncher.services.UpdateShortcutService;

public class PackageChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, UpdateShortcutService.class);
        serviceIntent.setAction(intent.getAction());
        serviceIntent.setData(intent.getData());
        serviceIntent.putExtra(Intent.EXTRA_REPLACING, intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
        context.startService(serviceIntent);
    }
}
