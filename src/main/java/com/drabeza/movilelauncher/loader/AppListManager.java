package com.drabeza.movilelauncher.loader;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;
import com.drabeza.movilelauncher.database.DaoExecutor;
import com.drabeza.movilelauncher.database.DatabaseHelper;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.db.AppIcon;
import com.drabeza.movilelauncher.models.db.RecentApp;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Loader of app models
 */
public final class AppListManager {

    /**
     * Null until setApps is called. Every lookup below returns null and every mutator does nothing
     * while it is null.
     */
    private List<App> apps = null;
    /**
     * Most recent app first, capped at five entries by addRecentApp. It is guarded by its own
     * monitor, not by this.
     */
    private final LinkedList<RecentApp> recentApps = new LinkedList<>();

    private AppListManager(){
        //do nothing
    }

    public static AppListManager create(){
        return new AppListManager();
    }

    public List<App> getApps() {
        return apps;
    }

    public void setApps(List<App> apps) {
        this.apps = apps;
    }

    /**
     * Returns a read-only copy, so callers can iterate without holding the lock while the list
     * changes.
     */
    public List<RecentApp> getRecentApps() {
        synchronized (recentApps) {
            final ArrayList<RecentApp> result = new ArrayList<>(recentApps);
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * The old contents are replaced first, then entries with no matching app are pruned, both from
     * memory and from the database.
     */
    public void setRecentApps(List<RecentApp> recentApps) {
        synchronized (this.recentApps){
            this.recentApps.clear();
            this.recentApps.addAll(recentApps);
            removeStaleRecents();
        }
    }

    /**
     * Removes recent apps that no longer match a known app.
     */
    public void removeStaleRecents() {
        synchronized (this.recentApps) {
            if (this.apps != null) {
                // Entries are collected first and removed afterwards, because removing inside the
                // for-each would throw ConcurrentModificationException.
                List<RecentApp> deletions = new ArrayList<>();
                for(RecentApp ra : this.recentApps){
                    App app = findApp(ra.getPackageName(), ra.getActivityName());
                    if(app == null){
                        deletions.add(ra);
                    }
                }
                for(RecentApp ra : deletions){
                    this.recentApps.remove(ra);
                    deleteRecentApp(ra);
                }
            }
        }
    }

    /**
     * An app already in the list is moved to the front as a fresh RecentApp. With five entries, a
     * new app evicts the last one before it is added, so the size stays 5. Null does nothing.
     */
    public void addRecentApp(App app) {
        if(app != null){
            synchronized (this.recentApps) {
                final RecentApp recentApp = findRecentApp(app);
                if(recentApp != null){
                    recentApps.remove(recentApp);
                }else if(recentApps.size() > 4){
                    recentApps.removeLast();
                }
                this.recentApps.addFirst(new RecentApp(app));
                // The whole list is rewritten on every add. The table is cleared first, then every
                // entry is saved.
                saveRecentApps(this.recentApps);
            }
        }
    }

    /**
     * Search for an app in the recents list
     * @param app the app which we want to find in the recent list
     * @return the matching recent app, or null if it is not in the recent list
     */
    private RecentApp findRecentApp(App app) {
        synchronized (this.recentApps) {
            for(RecentApp recentApp : this.recentApps){
                // A match requires both the package name and the activity name to be equal.
                if(recentApp.getPackageName().equals(app.getPackageName()) &&
                        recentApp.getActivityName().equals(app.getActivityName())){
                    return recentApp;
                }
            }
        }
        return null;
    }

    private void saveRecentApps(List<RecentApp> recentApps) {
        clearRecentTable();
        new DaoExecutor<>(RecentApp.class).saveAll(new ArrayList<>(recentApps));
    }

    private void deleteRecentApp(RecentApp recentApp) {
        new DaoExecutor<>(RecentApp.class).delete(recentApp);
    }

    /**
     * A failed clear is only logged, and the helper is released in both cases, because the catch
     * does not rethrow.
     */
    private void clearRecentTable() {
        try {
            TableUtils.clearTable(DatabaseHelper.getInstance().getRecentAppDao().getConnectionSource(), RecentApp.class);
        } catch (SQLException e) {
            Log2.logError("Error to clear RecentApps table. " + e.getLocalizedMessage());
        }
        OpenHelperManager.releaseHelper();
    }

    /**
     * Attempt to find the App corresponding to an activity on a package.
     * If it's not found, attempt to just find the first app corresponding to the package.
     *
     * @param packageName the package name of the app
     * @param activityName the activity name
     * @return the App, or null.
     */
    public App findApp(String packageName, String activityName){
        App result = findAppByActivity(packageName, activityName);
        if(result == null){
            result = findAppByPackage(packageName);
        }
        return result;
    }

    /**
     * Attempt to find the App corresponding to an activity on a package.
     *
     * @param packageName the package name of the app
     * @param activityName the activity name
     * @return the App, or null.
     */
    public App findAppByActivity(String packageName, String activityName){
        if(apps == null || packageName == null || activityName == null){
            return null;
        }

        for(App app : apps){
            if(packageName.equals(app.getPackageName()) &&
                    activityName.equals(app.getActivityName())){
                return app;
            }
        }
        return null;
    }

    /**
     * Attempt to find an App of a certain package.
     *
     * @param packageName the package name of the app
     * @return the App, or null.
     */
    public App findAppByPackage(String packageName){
        if(apps == null || packageName == null){
            return null;
        }

        for(App app : apps){
            if(packageName.equals(app.getPackageName())){
                return app;
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<AppIcon> loadAppIcons(){
        List<AppIcon> result = null;
        try {
            result = DatabaseHelper.getInstance().getAppIconDao().queryForAll();
        } catch (SQLException e) {
            Log2.logError("Problem querying AppIcon", e);
        }
        OpenHelperManager.releaseHelper();
        return result;
    }

    /**
     * Does nothing when apps is not loaded or the package has no launch intent. The list is
     * re-sorted by label after every insert, so it stays in label order.
     */
    public void addApp(String packageName, PackageManager packageManager) {
        if(apps != null) {
            final Intent i = packageManager.getLaunchIntentForPackage(packageName);
            if(i != null){
                final ComponentName cn = i.getComponent();
                try {
                    final ActivityInfo activityInfo = packageManager.getActivityInfo(cn, 0);
                    final App app = new App().setActivityName(activityInfo.name)
                            .setPackageName(packageName)
                            .setLabel(activityInfo.loadLabel(packageManager).toString())
                            .setIcon(activityInfo.loadIcon(packageManager));

                    this.apps.add(app);
                    Collections.sort(this.apps, AppUtils.labelComparator);
                } catch (PackageManager.NameNotFoundException e) {
                    Log2.logError("ActivityInfo not found for app: " + packageName);
                }
            }
        }
    }

    public void removeAppsByPackage(String packageName) {
        if(apps != null) {
            // Iterates backwards, so removing by index does not shift the elements still to be
            // visited. Entries with a null package name are also removed.
            for(int i = apps.size() - 1; i >= 0; --i){
                App app = apps.get(i);
                String appPackageName = app.getPackageName();
                if(packageName.equals(appPackageName) || appPackageName == null){
                    apps.remove(i);
                }
            }
        }
    }

    /**
     * Called after apps were removed or refreshed: restores the label order and drops the recent
     * apps whose app is gone.
     */
    public void notifyAppsChanged() {
        if(apps != null) {
            Collections.sort(this.apps, AppUtils.labelComparator);
        }
        removeStaleRecents();
    }

    public void refreshAppInfo(String packageName, PackageManager packageManager) {
        if(apps != null) {
            // Every entry of the package is updated. Icon and label come from the application
            // info, not from the launched activity.
            for(int i = 0; i < apps.size(); ++i){
                final App app = apps.get(i);
                if(packageName.equals(app.getPackageName())){
                    try {
                        final ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
                        app.setIcon(ai.loadIcon(packageManager));
                        app.setLabel(ai.loadLabel(packageManager).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        Log2.logError("Application Info not found for: " + packageName);
                    }
                }
            }
        }
    }
}
