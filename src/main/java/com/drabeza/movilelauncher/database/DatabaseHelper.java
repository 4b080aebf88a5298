/*
 * Owns the launcher's SQLite file through ORMLite. It creates and seeds the schema on first open,
 * migrates older schema versions up to 12, and hands out a lazily cached DAO for each entity
 * table. Other code gets the shared instance from getInstance and must release it through
 * OpenHelperManager when done, as DaoExecutor does. onUpgrade either rebuilds everything through
 * onCreate or applies table changes step by step. close clears the DAO caches, so a reopened
 * helper fetches new DAOs.
 */
package com.drabeza.movilelauncher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.loader.ShortcutInitializer;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.db.ActionWidgetShortcut;
import com.drabeza.movilelauncher.models.db.AppIcon;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.CustomWidgetShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.db.RecentApp;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.models.db.Theme;
import com.drabeza.movilelauncher.models.db.ThemeApplied;
import com.drabeza.movilelauncher.models.db.WidgetShortcut;
import com.drabeza.movilelauncher.prefs.GoogleNowPreferences;
import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.ShortcutMigrator;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Held weakly so the helper does not keep the context alive. get() may therefore return null,
     * and onCreate checks for that before loading default apps.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Filled lazily by the matching getter and reset to null in close.
     */
    private Dao<AppShortcut, Integer> appShortcutDao = null;
    private Dao<FolderShortcut, Integer> folderShortcutDao = null;
    private Dao<ThemeApplied, Integer> themeAppliedDao = null;
    private Dao<Theme, Integer> themeDao = null;
    private Dao<AppIcon, Integer> appIconDao = null;
    private Dao<RecentApp, Integer> recentAppDao = null;
    private Dao<WidgetShortcut, Integer> widgetShortcutDao = null;
    private Dao<ActionWidgetShortcut, Integer> actionWidgetShortcutDao = null;
    private Dao<CustomWidgetShortcut, Integer> customWidgetShortcutDao = null;

    public DatabaseHelper(Context context) {
        // Schema version 12. Opening a file stored with a lower version calls onUpgrade, passing
        // that stored version as oldVersion.
        super(context, "drabeza_launcher.db", null, 12);
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Creates all nine tables before seeding any data, so every seeding step can rely on each
     * table existing. Any SQLException is rethrown unchecked, so opening the database fails rather
     * than leaving a partly seeded file. onUpgrade also runs this after dropping tables, which
     * seeds the data again.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log2.logDebug(DatabaseHelper.class.getName() + "onCreate");
            TableUtils.createTable(connectionSource, AppShortcut.class);
            TableUtils.createTable(connectionSource, FolderShortcut.class);
            TableUtils.createTable(connectionSource, AppIcon.class);
            TableUtils.createTable(connectionSource, RecentApp.class);
            TableUtils.createTable(connectionSource, ThemeApplied.class);
            TableUtils.createTable(connectionSource, WidgetShortcut.class);
            TableUtils.createTable(connectionSource, Theme.class);
            TableUtils.createTable(connectionSource, ActionWidgetShortcut.class);
            TableUtils.createTable(connectionSource, CustomWidgetShortcut.class);
            
            // The local variable shadows the field, but the getter also stores the DAO in the
            // field cache.
            Dao<AppShortcut, Integer> appShortcutDao = getAppShortcutDao();

            // Migrate favorites from Google Now
            Context context = contextRef.get();
            // Runs before the initial and default shortcuts are loaded. Its boolean result drives
            // both the analytics event and the stored preference below.
            boolean googleNowImported = ShortcutMigrator.migrateFavorites(context, false);

            // Create initial shortcuts
            ShortcutInitializer.getInstance().loadInitialShortcuts();

            // Report analytics event
            if (googleNowImported) {
                Analytics.logEvent("Imported Google Now shortcuts");
            } else {
                Analytics.logEvent("Google Now shortcuts import failed");
            }

            // Save whether the Google Now import succeeded
            GoogleNowPreferences.setGoogleNowAvailable(googleNowImported);

            // Create default app shortcuts
            if (context != null) {
                for (AppShortcut appShortcut : ShortcutRepository.getInstance().loadDefaultApps(context)) {
                    appShortcutDao.create(appShortcut);
                }
            }

            // Seeds a single ThemeApplied row marked as not applied.
            ThemeApplied themeApplied = new ThemeApplied();
            themeApplied.setThemeApplied(false);
            getThemeAppliedDao().create(themeApplied);

            // The default theme is stored with the stage status.
            Theme theme = ThemeManager.getInstance().loadDefaultTheme(context);
            theme.setStatus(Theme.STATUS_STAGE);
            getThemeDao().create(theme);
        } catch (SQLException e) {
            Log2.logError(DatabaseHelper.class.getName() + "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The branch is chosen by oldVersion. Versions 1 to 7 end in a full rebuild through onCreate.
     * Versions 8 to 11 add tables and columns step by step, falling through to every later case.
     * From 8, WidgetShortcut is created, orphan shortcuts are removed, and Theme,
     * ActionWidgetShortcut and CustomWidgetShortcut are created, with no ALTER. From 10, only
     * Theme and the last two tables are created, and then the two span columns are added. A
     * version with no case, such as 0, changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log2.logDebug(DatabaseHelper.class.getName() + "onUpgrade");
            // Some cases fall through so that every later upgrade step is applied too
            switch (oldVersion) {
                case 1:
                    // Falls into case 2, which drops this table again before the rebuild.
                    TableUtils.createTable(connectionSource, App.class);
                case 2:
                    TableUtils.dropTable(connectionSource, App.class, true);
                    TableUtils.dropTable(connectionSource, Shortcut.class, true);
                    onCreate(database, connectionSource);
                    break;
                case 3:
                    TableUtils.dropTable(connectionSource, App.class, true);
                    TableUtils.dropTable(connectionSource, Shortcut.class, true);
                    TableUtils.dropTable(connectionSource, RecentApp.class, true);
                    onCreate(database, connectionSource);
                    break;
                case 4:
                case 5:
                case 6:
                    TableUtils.dropTable(connectionSource, AppShortcut.class, true);
                    TableUtils.dropTable(connectionSource, FolderShortcut.class, true);
                    TableUtils.dropTable(connectionSource, App.class, true);
                    TableUtils.dropTable(connectionSource, RecentApp.class, true);
                    TableUtils.dropTable(connectionSource, ThemeApplied.class, true);
                    onCreate(database, connectionSource);
                    break;
                case 7:
                    TableUtils.dropTable(connectionSource, AppShortcut.class, true);
                    TableUtils.dropTable(connectionSource, FolderShortcut.class, true);
                    // Removes the table named Apps with raw SQL instead of through the App entity
                    // mapping.
                    database.execSQL("DROP TABLE IF EXISTS Apps");
                    TableUtils.dropTable(connectionSource, RecentApp.class, true);
                    TableUtils.dropTable(connectionSource, ThemeApplied.class, true);
                    onCreate(database, connectionSource);
                    break;
                case 8:
                    TableUtils.createTable(connectionSource, WidgetShortcut.class);
                case 9:
                    // Runs before the Theme and widget tables are created, and touches only
                    // AppShortcut and FolderShortcut rows.
                    removeOrphanShortcuts();
                case 10:
                    TableUtils.createTable(connectionSource, Theme.class);
                case 11:
                    TableUtils.createTable(connectionSource, ActionWidgetShortcut.class);
                    TableUtils.createTable(connectionSource, CustomWidgetShortcut.class);
                    // Existing WidgetShortcut rows get NULL in the new span columns. A table made
                    // above from version 8 has them already, from the current entity.
                    if (oldVersion > 8) {
                        database.execSQL("ALTER TABLE WidgetShortcut ADD COLUMN mSpanX INTEGER;");
                        database.execSQL("ALTER TABLE WidgetShortcut ADD COLUMN mSpanY INTEGER;");
                    }
                    break;
            }
        } catch (SQLException e) {
            Log2.logError(DatabaseHelper.class.getName() + "Can't update database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads every AppShortcut into memory. For each one whose folder id is not NO_FOLDER, it looks
     * up that folder by id and deletes the shortcut row when no folder exists. For example, a
     * shortcut with folder id 5 and no FolderShortcut row 5 is removed, while a NO_FOLDER shortcut
     * is never checked. Deleting inside the loop does not disturb it, because the loop walks the
     * list that was already loaded.
     */
    private void removeOrphanShortcuts() throws SQLException {
        Dao<AppShortcut, Integer> appShortcutDao = getAppShortcutDao();
        Dao<FolderShortcut, Integer> folderShortcutDao = getFolderShortcutDao();

        List<AppShortcut> appShortcuts = appShortcutDao.queryForAll();
        for (AppShortcut appShortcut : appShortcuts) {

            // Check only shortcuts with folders assigned
            if (appShortcut.getFolderId() != AppShortcut.NO_FOLDER) {
                FolderShortcut parentFolder = folderShortcutDao.queryForId(appShortcut.getFolderId());

                // If parent folder is not present, delete
                if (parentFolder == null) {
                    Log2.logDebug("Removing AppShortcut with FolderId: " + appShortcut.getFolderId());
                    appShortcutDao.delete(appShortcut);
                }
            }
        }
    }

    /**
     * Returns the helper that OpenHelperManager shares for the application context and raises its
     * use count. Every call needs a matching OpenHelperManager.releaseHelper.
     */
    public static DatabaseHelper getInstance() {
        return OpenHelperManager.getHelper(AppApplication.appContext, DatabaseHelper.class);
    }

    /**
     * Each DAO getter builds its DAO on the first call and then returns the cached one until close
     * resets it.
     */
    public Dao<AppShortcut, Integer> getAppShortcutDao() throws SQLException {
        if (appShortcutDao == null) {
            appShortcutDao = getDao(AppShortcut.class);
        }
        return appShortcutDao;
    }

    public Dao<FolderShortcut, Integer> getFolderShortcutDao() throws SQLException {
        if (folderShortcutDao == null) {
            folderShortcutDao = getDao(FolderShortcut.class);
        }
        return folderShortcutDao;
    }

    public Dao<ThemeApplied, Integer> getThemeAppliedDao() throws SQLException {
        if (themeAppliedDao == null) {
            themeAppliedDao = getDao(ThemeApplied.class);
        }
        return themeAppliedDao;
    }

    public Dao<Theme, Integer> getThemeDao() throws SQLException {
        if (themeDao == null) {
            themeDao = getDao(Theme.class);
        }
        return themeDao;
    }

    public Dao<AppIcon, Integer> getAppIconDao() throws SQLException {
        if (appIconDao == null) {
            appIconDao = getDao(AppIcon.class);
        }
        return appIconDao;
    }

    public Dao<RecentApp, Integer> getRecentAppDao() throws SQLException {
        if (recentAppDao == null) {
            recentAppDao = getDao(RecentApp.class);
        }
        return recentAppDao;
    }

    public Dao<WidgetShortcut, Integer> getWidgetShortcutDao() throws SQLException {
        if (widgetShortcutDao == null) {
            widgetShortcutDao = getDao(WidgetShortcut.class);
        }
        return widgetShortcutDao;
    }

    public Dao<ActionWidgetShortcut, Integer> getActionWidgetShortcutDao() throws SQLException {
        if (actionWidgetShortcutDao == null) {
            actionWidgetShortcutDao = getDao(ActionWidgetShortcut.class);
        }
        return actionWidgetShortcutDao;
    }

    public Dao<CustomWidgetShortcut, Integer> getCustomWidgetShortcutDao() throws SQLException {
        if (customWidgetShortcutDao == null) {
            customWidgetShortcutDao = getDao(CustomWidgetShortcut.class);
        }
        return customWidgetShortcutDao;
    }

    /**
     * After the connection closes, every cached DAO is cleared, so later getter calls request
     * fresh DAOs from ORMLite.
     */
    @Override
    public void close() {
        super.close();
        appShortcutDao = null;
        folderShortcutDao = null;
        appIconDao = null;
        recentAppDao = null;
        widgetShortcutDao = null;
        themeAppliedDao = null;
        themeDao = null;
        actionWidgetShortcutDao = null;
        customWidgetShortcutDao = null;
    }

}
