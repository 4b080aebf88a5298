package com.drabeza.movilelauncher.loaders;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.database.DatabaseHelper;
import com.drabeza.movilelauncher.loader.AppListManager;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.db.AppIcon;
import com.drabeza.movilelauncher.models.db.RecentApp;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads every launcher activity as an App, with the theme's icon attached, and hands the list and
 * the stored recent apps to the AppListManager.
 */
public class AppsLoader extends OnceLoader<List<App>> {

    public AppsLoader(Context context) {
        super(context);
    }

    @Override
    public List<App> loadInBackground() {
        final PackageManager pm = getContext().getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        final AppListManager manager = AppApplication.getAppListManager();
        final List<AppIcon> appIcons = manager.loadAppIcons();
        final List<App> result = new ArrayList<>();

        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            final ActivityInfo activityInfo = resolveInfo.activityInfo;
            result.add(new App().setPackageName(activityInfo.packageName)
                    .setActivityName(activityInfo.name)
                    .setLabel(resolveInfo.loadLabel(pm).toString())
                    .setIcon(resolveInfo.loadIcon(pm))
                    .setAppIcon(findAppIcon(appIcons, activityInfo.packageName, activityInfo.name)));
        }
        Collections.sort(result, AppUtils.labelComparator);

        // The apps go first, so setRecentApps can prune the recents that no longer match one.
        manager.setApps(result);
        manager.setRecentApps(loadRecentApps());
        return result;
    }

    /**
     * An icon for the exact activity wins; an icon stored without an activity name serves every
     * activity of its package.
     */
    private static AppIcon findAppIcon(List<AppIcon> appIcons, String packageName, String activityName) {
        AppIcon packageIcon = null;
        if (appIcons != null) {
            for (AppIcon appIcon : appIcons) {
                if (packageName.equals(appIcon.getPackageName())) {
                    if (activityName.equals(appIcon.getActivityName())) {
                        return appIcon;
                    } else if (packageIcon == null && TextUtils.isEmpty(appIcon.getActivityName())) {
                        packageIcon = appIcon;
                    }
                }
            }
        }
        return packageIcon;
    }

    /**
     * The rows are read in id order, which is the order AppListManager saved them in, most recent
     * first. A failed query gives no recents.
     */
    private static List<RecentApp> loadRecentApps() {
        List<RecentApp> recentApps = new ArrayList<>();
        try {
            recentApps = DatabaseHelper.getInstance().getRecentAppDao().queryBuilder()
                    .orderBy("mId", true).query();
        } catch (SQLException e) {
            Log2.logError("Problem querying RecentApps", e);
        }
        OpenHelperManager.releaseHelper();
        return recentApps;
    }
}
