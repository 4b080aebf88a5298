/*
 * Applies one package broadcast to the launcher's app list and shortcuts, then announces the
 * result with a local APP_INSTALLED, APP_UPDATED or APP_UNINSTALLED broadcast.
 */
package com.drabeza.movilelauncher.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.loader.ShortcutRepository;

public class UpdateShortcutService extends IntentService {

    public UpdateShortcutService() {
        super("UpdateShortcutService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        String packageName = null;
        String appAction = null;

        if (intent.getData() != null) {
            // For a package: URI the scheme-specific part is the package name, e.g.
            // package:com.example.app gives com.example.app.
            packageName = intent.getData().getSchemeSpecificPart();
        }

        // An intent without a data URI or with an empty package name is ignored.
        if (packageName != null && packageName.length() != 0) {
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // During an update the platform sends PACKAGE_REMOVED with replacing set before
                // PACKAGE_ADDED with replacing set, so removal is skipped here and the update is
                // handled by the added branch.
                if (!replacing) {
                    //package is being removed
                    AppApplication.getAppListManager().removeAppsByPackage(packageName);
                    AppApplication.getAppListManager().notifyAppsChanged();
                    ShortcutRepository.getInstance().removePackageShortcuts(packageName, getResources());
                    appAction = "com.drabeza.movilelauncher.action.APP_UNINSTALLED";
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (replacing) {
                    //package is being updated
                    AppApplication.getAppListManager().refreshAppInfo(packageName, getPackageManager());
                    AppApplication.getAppListManager().notifyAppsChanged();
                    appAction = "com.drabeza.movilelauncher.action.APP_UPDATED";
                } else {
                    //package is being added
                    AppApplication.getAppListManager().addApp(packageName, getPackageManager());
                    appAction = "com.drabeza.movilelauncher.action.APP_INSTALLED";
                }
            }
            // Any other action, and a replacing removal, leave appAction null, so no broadcast is
            // sent.
            if (appAction != null) {
                Intent i = new Intent(appAction);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            }
        }
    }

}
