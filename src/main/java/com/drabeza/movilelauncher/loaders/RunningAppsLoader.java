package com.drabeza.movilelauncher.loaders;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.drabeza.android.memorycleaner.ProcessCleaner;
import com.drabeza.android.memorycleaner.models.AndroidAppProcess;
import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.models.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the apps that have a running process, one App per package, in process order. Processes
 * of packages without a launcher activity are left out.
 */
public class RunningAppsLoader extends OnceLoader<List<App>> {

    public RunningAppsLoader(Context context) {
        super(context);
    }

    @Override
    public List<App> loadInBackground() {
        final PackageManager pm = getContext().getPackageManager();
        final List<App> result = new ArrayList<>();
        final Set<String> packages = new HashSet<>();

        for (AndroidAppProcess process : ProcessCleaner.getRunningProcesses()) {
            final String packageName = process.getPackageName();
            if (packages.add(packageName)) {
                // The launcher's own App carries the theme icon; else it is read from the package.
                App app = AppApplication.getAppListManager().findAppByPackage(packageName);
                if (app == null) {
                    app = loadApp(pm, packageName);
                }
                if (app != null) {
                    result.add(app);
                }
            }
        }
        return result;
    }

    private static App loadApp(PackageManager pm, String packageName) {
        final Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            try {
                final ActivityInfo activityInfo = pm.getActivityInfo(launchIntent.getComponent(), 0);
                return new App().setPackageName(packageName)
                        .setActivityName(activityInfo.name)
                        .setLabel(activityInfo.loadLabel(pm).toString())
                        .setIcon(activityInfo.loadIcon(pm));
            } catch (PackageManager.NameNotFoundException e) {
                // The package went away meanwhile; it is left out.
            }
        }
        return null;
    }
}
