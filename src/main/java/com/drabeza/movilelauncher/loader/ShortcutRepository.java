/*
 * Keeps an in-memory cache of the shortcuts of five stored types, loaded through their DAOs, and
 * keeps that cache and the database in step as shortcuts are saved, placed in folders, shifted or
 * deleted. Home items are addressed by page and grid cell. Apps inside a folder carry the folder's
 * id plus their own page, row and column inside it, filled in row-major order. Adding to a folder
 * appends after the furthest occupied slot, while removing an app shifts each later app back one
 * slot and turns a folder with fewer than two apps back into a plain app at the folder's place.
 * Some mutators notify java.util.Observable observers with the changed shortcut or folder; the
 * widget saves and all deletes do not.
 */
package com.drabeza.movilelauncher.loader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.database.DaoExecutor;
import com.drabeza.movilelauncher.database.DatabaseHelper;
import com.drabeza.movilelauncher.models.db.ActionWidgetShortcut;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.CustomWidgetShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.models.db.WidgetShortcut;
import com.drabeza.movilelauncher.models.json.DefaultAppListJson;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.themeboxapp.launcher.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Holds information about all registered shortcuts.
 */
public final class ShortcutRepository extends Observable {

    /**
     * Lazily created by getInstance, and the only instance because the constructor is private.
     */
    private static ShortcutRepository instance = null;
    /**
     * Null until reloadShortcuts first runs. Most readers then return empty results or null, but
     * findShortcutAt reads it directly. Each contains and remove call on it uses the models'
     * equals.
     */
    private List<Shortcut> shortcuts = null;

    private ShortcutRepository() {
    }

    /**
     * Synchronized so that two threads calling it first cannot build two repositories; no other
     * method in the class takes a lock.
     */
    public static synchronized ShortcutRepository getInstance() {
        if (instance == null) {
            instance = new ShortcutRepository();
        }

        return instance;
    }

    /**
     * Hands out the cached list itself, so callers see later additions and removals, and get null
     * before the first reload.
     */
    public List<Shortcut> getShortcuts() {
        return this.shortcuts;
    }

    /**
     * Returns shortcuts located on a specific page.
     *
     * @param page page number.
     * @return list of all shortcuts on the given page.
     */
    public List<Shortcut> getShortcutsOnPage(int page) {
        // Home-page view: the shortcut has the same page number and is not inside a folder.
        List<Shortcut> shortcutList = new ArrayList<>();
        if (shortcuts != null) {
            for (int i = 0; i < shortcuts.size(); i++) {
                Shortcut shortcut = shortcuts.get(i);
                if (shortcut.getPageNumber() == page) {
                    // Apps with a folder id use the folder's own page numbering, which
                    // placeInFolder starts at 0, so they are filtered out of the home page here.
                    if (shortcut instanceof AppShortcut) {
                        if (((AppShortcut) shortcut).getFolderId() == AppShortcut.NO_FOLDER) {
                            shortcutList.add(shortcut);
                        }
                    } else if (shortcut instanceof FolderShortcut ||
                            shortcut instanceof WidgetShortcut ||
                            shortcut instanceof ActionWidgetShortcut ||
                            shortcut instanceof CustomWidgetShortcut) {
                        // Any other Shortcut subtype is left out.
                        shortcutList.add(shortcut);
                    }
                }
            }
        }

        return shortcutList;
    }

    public void reloadShortcuts() {
        // Clearing the old list empties it for callers still holding it from getShortcuts. On
        // success it is then replaced by a fresh list, so those callers keep the empty one.
        if (shortcuts == null) {
            shortcuts = new ArrayList<>();
        } else {
            shortcuts.clear();
        }

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        // Without a helper the cache stays empty and only the release below runs.
        if (databaseHelper != null) {
            try {
                List<AppShortcut> appShortcuts = databaseHelper.getAppShortcutDao().queryForAll();
                List<FolderShortcut> folderShortcuts = databaseHelper.getFolderShortcutDao()
                        .queryForAll();
                List<WidgetShortcut> widgetShortcuts = databaseHelper.getWidgetShortcutDao()
                        .queryForAll();
                List<ActionWidgetShortcut> actionWidgetShortcuts =
                        databaseHelper.getActionWidgetShortcutDao().queryForAll();
                List<CustomWidgetShortcut> customWidgetShortcuts =
                        databaseHelper.getCustomWidgetShortcutDao().queryForAll();
                // Assigned only after all five queries succeed; if one of them throws, the cache
                // is left empty.
                shortcuts = new ArrayList<>();
                // Order is apps, then folders, widgets, action widgets and custom widgets. Lookups
                // that stop at the first match follow this order.
                shortcuts.addAll(appShortcuts);
                shortcuts.addAll(folderShortcuts);
                shortcuts.addAll(widgetShortcuts);
                shortcuts.addAll(actionWidgetShortcuts);
                shortcuts.addAll(customWidgetShortcuts);

                // Iterates the query result rather than the cache, because removePackageShortcuts
                // deletes from the cache and database while this loop runs. A package with several
                // shortcuts is handled on its first pass, and later passes find nothing left to
                // remove.
                for (AppShortcut appShortcut : appShortcuts) {
                    if (!AppUtils.isPackageInstalled(AppApplication.appContext,
                            appShortcut.getPackageName())) {
                        removePackageShortcuts(appShortcut.getPackageName(),
                                AppApplication.appContext.getResources());
                    }
                }

            } catch (SQLException e) {
                Log2.logError("Loader", "Problem loading database", e);
            }
        }

        // Runs after success, after an SQL failure and when no helper was found.
        OpenHelperManager.releaseHelper();
    }

    public void saveAppShortcut(AppShortcut appShortcut) {
        // Persists first, then adds to the cache only if no equal shortcut is already there.
        // Saving an edited existing shortcut therefore updates its row without duplicating the
        // cache entry.
        new DaoExecutor<>(AppShortcut.class).save(appShortcut);
        if (shortcuts != null) {
            if (!shortcuts.contains(appShortcut)) {
                shortcuts.add(appShortcut);
            }
        }

        // Observable drops notifyObservers unless setChanged was called first. Observers receive
        // the saved app.
        setChanged();
        notifyObservers(appShortcut);
    }

    public void saveWidgetShortcut(WidgetShortcut widgetShortcut) {
        // Same persist-then-cache steps as saveAppShortcut, but observers are not notified.
        new DaoExecutor<>(WidgetShortcut.class).save(widgetShortcut);
        if (shortcuts != null) {
            if (!shortcuts.contains(widgetShortcut)) {
                shortcuts.add(widgetShortcut);
            }
        }
    }


    public void saveActionWidgetShortcut(ActionWidgetShortcut actionWidgetShortcut) {
        new DaoExecutor<>(ActionWidgetShortcut.class).save(actionWidgetShortcut);
        if (shortcuts != null) {
            if (!shortcuts.contains(actionWidgetShortcut)) {
                shortcuts.add(actionWidgetShortcut);
            }
        }
    }

    public void saveCustomWidgetShortcut(CustomWidgetShortcut customWidgetShortcut) {
        new DaoExecutor<>(CustomWidgetShortcut.class).save(customWidgetShortcut);
        if (shortcuts != null) {
            if (!shortcuts.contains(customWidgetShortcut)) {
                shortcuts.add(customWidgetShortcut);
            }
        }
    }

    /**
     * Writes through the DAO with createOrUpdate, which inserts the row when its id is not stored
     * and updates it otherwise. dissolveFolder uses this to bring the last folder app back to the
     * home screen.
     */
    private void upsertAppShortcut(AppShortcut appShortcut) {
        try {
            Dao<AppShortcut, Integer> appShortcutDao =
                    DatabaseHelper.getInstance().getAppShortcutDao();
            appShortcutDao.createOrUpdate(appShortcut);

            if (shortcuts != null) {
                if (!shortcuts.contains(appShortcut)) {
                    shortcuts.add(appShortcut);
                }
            }

            // Observers are notified only when the write succeeded.
            setChanged();
            notifyObservers(appShortcut);
        } catch (SQLException e) {
            Log2.logError("Error in adding shortcut to DB. " + e.getLocalizedMessage());
        }

        // Released after both success and failure.
        OpenHelperManager.releaseHelper();
    }

    public void saveFolderShortcut(FolderShortcut folderShortcut) {
        new DaoExecutor<>(FolderShortcut.class).save(folderShortcut);
        if (shortcuts != null) {
            if (!shortcuts.contains(folderShortcut)) {
                shortcuts.add(folderShortcut);
            }
        }

        // Observers receive the folder, unlike after the widget saves.
        setChanged();
        notifyObservers(folderShortcut);
    }

    public void createFolderWithApps(FolderShortcut folderShortcut, AppShortcut app1,
                                     AppShortcut app2) {
        // The folder is created unless a row with its id exists, and the id of the returned folder
        // is used for both apps.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        try {
            FolderShortcut shortcut =
                    databaseHelper.getFolderShortcutDao().createIfNotExists(folderShortcut);
            Dao<AppShortcut, Integer> appShortcutDao = databaseHelper.getAppShortcutDao();
            // The two apps are rebuilt as new objects tied to the folder. The passed-in app1 and
            // app2 are only read for their package and activity, so their own rows are not touched
            // here.
            AppShortcut app1Shortcut = new AppShortcut(
                    0, 0, 0, app1.getPackageName(), app1.getActivityName(), shortcut.getId()
            );
            AppShortcut app2Shortcut = new AppShortcut(
                    0, 1, 0, app2.getPackageName(), app2.getActivityName(), shortcut.getId()
            );

            // Persist apps.
            AppShortcut app1Persistent = appShortcutDao.createIfNotExists(app1Shortcut);
            AppShortcut app2Persistent = appShortcutDao.createIfNotExists(app2Shortcut);

            if (shortcuts != null) {
                // The cache gets all three entries or none: if any one of them is already cached,
                // nothing is added. No observers are notified.
                if (!shortcuts.contains(shortcut) && !shortcuts.contains(app1Persistent) &&
                        !shortcuts.contains(app2Persistent)) {
                    // Update in memory cache.
                    shortcuts.add(shortcut);
                    shortcuts.add(app1Persistent);
                    shortcuts.add(app2Persistent);
                }
            }
        } catch (SQLException e) {
            Log2.logError("Error in adding shortcut to DB. " + e.getLocalizedMessage());
        }

        OpenHelperManager.releaseHelper();
    }

    public void addAppsToFolder(Resources resources, FolderShortcut folder,
                                List<AppShortcut> apps) {
        // Precondition: apps is empty or holds at least two entries, because the first pass reads
        // indexes 0 and 1 together.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        try {
            FolderShortcut folderShortcut =
                    databaseHelper.getFolderShortcutDao().createIfNotExists(folder);
            if (shortcuts != null) {
                if (!shortcuts.contains(folderShortcut)) {
                    shortcuts.add(folderShortcut);
                }
            }
            Dao<AppShortcut, Integer> appShortcutDao = databaseHelper.getAppShortcutDao();
            AppShortcut app1Persistent;
            AppShortcut app2Persistent;

            // Example with four apps: at i = 0 the first two take cells (0,0) and (1,0) of page 0.
            // At i = 1 nothing happens because that app is already placed. At i = 2 and i = 3 each
            // app goes through addAppToFolder and lands just after the furthest slot then in use.
            for (int i = 0, size = apps.size(); i < size; i++) {
                if (i == 0) {
                    app1Persistent = apps.get(0);
                    app2Persistent = apps.get(1);

                    // The caller's objects are moved into the folder in place before they are
                    // stored.
                    app1Persistent.setPageNumber(0);
                    app1Persistent.setPositionX(0);
                    app1Persistent.setPositionY(0);
                    app1Persistent.setFolderId(folderShortcut.getId());

                    app2Persistent.setPageNumber(0);
                    app2Persistent.setPositionX(1);
                    app2Persistent.setPositionY(0);
                    app2Persistent.setFolderId(folderShortcut.getId());

                    // Persist apps.
                    app1Persistent = appShortcutDao.createIfNotExists(app1Persistent);
                    app2Persistent = appShortcutDao.createIfNotExists(app2Persistent);

                    if (shortcuts != null) {
                        if (!shortcuts.contains(app1Persistent) &&
                                !shortcuts.contains(app2Persistent)) {
                            // Update in memory cache.
                            shortcuts.add(app1Persistent);
                            shortcuts.add(app2Persistent);
                        }
                    }
                } else if (i > 1) {
                    // placeInFolder scans the cache, so the first two apps added above already
                    // count as occupied slots.
                    addAppToFolder(resources, folderShortcut, apps.get(i));
                }
            }
        } catch (SQLException e) {
            Log2.logError("Error in adding shortcut to DB. " + e.getLocalizedMessage());
        }

        OpenHelperManager.releaseHelper();
    }

    public void addAppToFolder(Resources resources, FolderShortcut folderShortcut,
                               AppShortcut appShortcut) {
        // The slot is computed from the cache before anything is written. createOrUpdate then
        // inserts or updates the row.
        AppShortcut placedShortcut = placeInFolder(resources, folderShortcut, appShortcut);

        try {
            Dao<AppShortcut, Integer> appShortcutDao =
                    DatabaseHelper.getInstance().getAppShortcutDao();
            appShortcutDao.createOrUpdate(placedShortcut);
            // Update in memory cache.
            if (shortcuts != null) {
                if (!shortcuts.contains(placedShortcut)) {
                    shortcuts.add(placedShortcut);
                }
            }
        } catch (SQLException e) {
            Log2.logError("Error in adding AppShortcut to DB. " + e.getLocalizedMessage());
        }

        OpenHelperManager.releaseHelper();
    }

    public void saveAppToFolder(Resources resources, FolderShortcut folderShortcut,
                                AppShortcut appShortcut) {
        // Same placement as addAppToFolder, but saved through DaoExecutor instead of the DAO.
        AppShortcut placedShortcut = placeInFolder(resources, folderShortcut, appShortcut);

        new DaoExecutor<>(AppShortcut.class).save(placedShortcut);

        if (shortcuts != null) {
            if (!shortcuts.contains(placedShortcut)) {
                shortcuts.add(placedShortcut);
            }
        }
    }

    /**
     * Returns the same object it was given, now carrying the folder's id and its new slot.
     */
    private AppShortcut placeInFolder(Resources resources, FolderShortcut folderShortcut,
                                      AppShortcut appShortcut) {
        int pageNumber, positionX, positionY;

        // The last item is the folder app in the last slot, whatever its place in the cache.
        List<Shortcut> shortcuts = getFolderItems(folderShortcut);
        if (shortcuts.size() > 0) {
            Shortcut lastShortcut = shortcuts.get(shortcuts.size() - 1);

            int rows = resources.getInteger(R.integer.folder_shortcut_rows);
            int columns = resources.getInteger(R.integer.folder_shortcut_columns);
            for (Shortcut shortcut : shortcuts) {
                // Orders slots row-major across pages as index = (page * rows + y) * columns + x.
                // With 3 rows and 4 columns, page 1, row 0, column 2 gives (1*3+0)*4+2 = 14. The
                // largest index marks the last occupied slot.
                if ((shortcut.getPageNumber() * rows + shortcut.getPositionY()) * columns + shortcut.getPositionX()
                        > (lastShortcut.getPageNumber() * rows + lastShortcut.getPositionY()) * columns + lastShortcut.getPositionX()) {
                    lastShortcut = shortcut;
                }
            }

            positionX = lastShortcut.getPositionX();
            positionY = lastShortcut.getPositionY();
            pageNumber = lastShortcut.getPageNumber();

            // Computes the slot after the last one. With 4 columns and 3 rows, column 3 of row 0
            // moves to column 0 of row 1. Column 3 of the bottom row opens the next page at (0,0).
            // Any other column moves right by one.
            if (lastShortcut.getPositionX() == columns - 1 && positionY < rows - 1) {
                positionY++;
                positionX = 0;
            } else if (lastShortcut.getPositionX() == columns - 1 && positionY == rows - 1) {
                // Last shortcut is located at the last position, we should create a new page.
                positionX = 0;
                positionY = 0;
                pageNumber++;
            } else {
                positionX++;
            }
        } else {
            // In an empty folder the first app goes to page 0, cell (0,0).
            pageNumber = 0;
            positionX = 0;
            positionY = 0;
        }

        appShortcut.setPageNumber(pageNumber);
        appShortcut.setPositionX(positionX);
        appShortcut.setPositionY(positionY);
        appShortcut.setFolderId(folderShortcut.getId());
        return appShortcut;
    }

    /**
     * Scans the whole list without stopping, so if several folders share the id, the last one in
     * cache order is returned. Returns null when none matches or nothing is loaded.
     */
    public FolderShortcut getFolderById(int folderId) {
        FolderShortcut folderShortcut = null;
        if (shortcuts != null) {
            for (Shortcut shortcut : shortcuts) {
                if (shortcut instanceof FolderShortcut && shortcut.getId() == folderId) {
                    folderShortcut = (FolderShortcut) shortcut;
                }
            }
        }

        return folderShortcut;
    }

    /**
     * Counts this folder's apps on all its pages and rounds up per page of columns * rows cells.
     * For example, 13 apps with 4 * 3 = 12 cells give ceil(1.08) = 2 pages. An empty folder gives
     * 0.
     */
    public int countFolderPages(int folderId, int columns, int rows) {
        int totalItems = 0;
        if (shortcuts != null) {
            for (int i = 0; i < shortcuts.size(); i++) {
                Shortcut shortcut = shortcuts.get(i);
                if (shortcut instanceof AppShortcut) {
                    if (((AppShortcut) shortcut).getFolderId() == folderId) {
                        totalItems++;
                    }
                }
            }
        }

        return (int) Math.ceil(totalItems / (float) (columns * rows));
    }

    /**
     * Runs after the removed app has left the cache, because removeAppFromFolder deletes it first,
     * so the removed app is not shifted itself.
     */
    private void shiftFolderItemsBack(Resources res, FolderShortcut folderShortcut,
                                      AppShortcut removingApp) {
        if (shortcuts != null) {
            int rows = res.getInteger(R.integer.folder_shortcut_rows);
            int columns = res.getInteger(R.integer.folder_shortcut_columns);

            // The removed slot is read from the removed app, which still holds its old page and
            // cell.
            int removedPositionX = removingApp.getPositionX();
            int removedPositionY = removingApp.getPositionY();
            int removedPageNumber = removingApp.getPageNumber();
            int posX, posY, page;
            for (int i = 0; i < shortcuts.size(); i++) {
                Shortcut shortcut = shortcuts.get(i);
                if (!(shortcut instanceof AppShortcut)) {
                    continue;
                }

                AppShortcut appShortcut = (AppShortcut) shortcut;

                if (appShortcut.getFolderId() == folderShortcut.getId()) {
                    posX = appShortcut.getPositionX();
                    posY = appShortcut.getPositionY();
                    page = appShortcut.getPageNumber();
                    // Selects apps after the removed slot in row-major order: on a later page,
                    // later in the same row, or on any later row of the same page.
                    if (page > removedPageNumber ||
                            (page == removedPageNumber &&
                                    (posX > removedPositionX && posY >= removedPositionY ||
                                            posX <= removedPositionX && posY > removedPositionY))) {

                        // With 4 columns and the app removed at column 1 of row 0, the app at
                        // column 2 of row 0 moves to column 1. The app at column 0 of row 1 wraps
                        // to column 3 of row 0.
                        if (posX == 0 && posY > 0) {
                            // Item at the start of a row moves to the end of the previous row.
                            posY--;
                            posX = columns - 1;
                        } else if (posX == 0 && posY == 0 && page > 0) {
                            // Item at the first cell of a page moves to the last cell of the
                            // previous page.
                            page--;
                            posX = columns - 1;
                            posY = rows - 1;
                        } else {
                            posX--;
                        }

                        appShortcut.setPositionX(posX);
                        appShortcut.setPositionY(posY);
                        appShortcut.setPageNumber(page);
                        // Each moved app is persisted and reported to observers. Because it is
                        // already cached, nothing is added to the list during this index loop.
                        saveAppShortcut(appShortcut);
                    }
                }
            }
        }

        // A final notification carries the folder and is sent even when the cache is not loaded.
        setChanged();
        notifyObservers(folderShortcut);
    }

    /**
     * Returns the apps of one folder on one of its pages, in cache order. Passing
     * AppShortcut.NO_FOLDER returns the home-screen apps on that page instead.
     */
    public List<Shortcut> getFolderAppShortcuts(int folderId, int pageNumber) {
        List<Shortcut> shortcuts = new ArrayList<>();
        if (this.shortcuts != null) {
            for (int i = 0; i < this.shortcuts.size(); i++) {
                Shortcut shortcut = this.shortcuts.get(i);
                if (shortcut instanceof AppShortcut &&
                        shortcut.getPageNumber() == pageNumber) {
                    if (((AppShortcut) shortcut).getFolderId() == folderId) {
                        shortcuts.add(shortcut);
                    }
                }
            }
        }

        return shortcuts;
    }

    /**
     * Includes both home and in-folder apps of the package. It returns a new list, so callers can
     * delete from the cache while walking it.
     */
    private List<AppShortcut> getAppShortcutsByPackage(String packageName) {
        List<AppShortcut> shortcuts = new ArrayList<>();
        if (this.shortcuts != null) {
            for (int i = 0; i < this.shortcuts.size(); i++) {
                Shortcut shortcut = this.shortcuts.get(i);
                if (shortcut instanceof AppShortcut) {
                    if (((AppShortcut) shortcut).getPackageName().equals(packageName)) {
                        shortcuts.add((AppShortcut) shortcut);
                    }
                }
            }
        }

        return shortcuts;
    }

    /**
     * Unlike getFolderAppShortcuts, covers every page of the folder. placeInFolder,
     * deleteFolderShortcut and removeAppFromFolder use it for that reason.
     */
    private List<Shortcut> getFolderItems(FolderShortcut folder) {
        List<Shortcut> shortcuts = new ArrayList<>();
        if (this.shortcuts != null) {
            for (int i = 0; i < this.shortcuts.size(); i++) {
                Shortcut current = this.shortcuts.get(i);
                if (current instanceof AppShortcut) {
                    if (((AppShortcut) current).getFolderId() == folder.getId()) {
                        shortcuts.add(current);
                    }
                }
            }
        }

        return shortcuts;
    }

    public void deleteAppShortcut(AppShortcut appShortcut) {
        // The delete alone sends no notification; in removeAppFromFolder, the shift that follows
        // does.
        new DaoExecutor<>(AppShortcut.class).delete(appShortcut);

        if (shortcuts != null) {
            this.shortcuts.remove(appShortcut);
        }
    }

    public void deleteWidgetShortcut(WidgetShortcut widgetShortcut) {
        new DaoExecutor<>(WidgetShortcut.class).delete(widgetShortcut);

        if (shortcuts != null) {
            this.shortcuts.remove(widgetShortcut);
        }
    }


    public void deleteActionWidgetShortcut(ActionWidgetShortcut actionWidgetShortcut) {
        new DaoExecutor<>(ActionWidgetShortcut.class).delete(actionWidgetShortcut);

        if (shortcuts != null) {
            this.shortcuts.remove(actionWidgetShortcut);
        }
    }

    public void deleteCustomWidgetShortcut(CustomWidgetShortcut customWidgetShortcut) {
        new DaoExecutor<>(CustomWidgetShortcut.class).delete(customWidgetShortcut);

        if (shortcuts != null) {
            this.shortcuts.remove(customWidgetShortcut);
        }
    }

    /**
     * Dispatches on the runtime type; any other Shortcut subtype is ignored.
     */
    public void deleteShortcut(Shortcut shortcut) {
        if (shortcut instanceof AppShortcut) {
            deleteAppShortcut((AppShortcut) shortcut);
        } else if (shortcut instanceof FolderShortcut) {
            deleteFolderShortcut((FolderShortcut) shortcut);
        } else if (shortcut instanceof WidgetShortcut) {
            deleteWidgetShortcut((WidgetShortcut) shortcut);
        } else if (shortcut instanceof ActionWidgetShortcut) {
            deleteActionWidgetShortcut((ActionWidgetShortcut) shortcut);
        } else if (shortcut instanceof CustomWidgetShortcut) {
            deleteCustomWidgetShortcut((CustomWidgetShortcut) shortcut);
        }
    }

    /**
     * Removes each app inside the folder from the database and cache first, then the folder row,
     * so no cached app is left pointing at a deleted folder id.
     */
    public void deleteFolderShortcut(FolderShortcut shortcut) {
        DaoExecutor executor = new DaoExecutor<>(FolderShortcut.class);
        List<Shortcut> items = getFolderItems(shortcut);
        for (Shortcut item : items) {
            if (item instanceof AppShortcut) {
                deleteAppShortcut((AppShortcut) item);
            }
        }

        executor.delete(shortcut);

        if (shortcuts != null) {
            shortcuts.remove(shortcut);
        }
    }

    /**
     * Deletes only the folder row, and apps still inside keep its id. dissolveFolder moves the
     * remaining app out around this call.
     */
    private void removeFolderFromDb(FolderShortcut shortcut) {
        try {
            Dao<FolderShortcut, Integer> dao =
                    DatabaseHelper.getInstance().getFolderShortcutDao();
            dao.delete(shortcut);

            if (shortcuts != null) {
                shortcuts.remove(shortcut);
            }
        } catch (SQLException e) {
            Log2.logError("Error in removing shortcut from DB. " + e.getLocalizedMessage());
        }

        OpenHelperManager.releaseHelper();
    }

    /**
     * Searches home cells when folderId is AppShortcut.NO_FOLDER, and a folder's cells otherwise.
     * Folders and widgets only ever match on the home screen. Returns the first hit in cache
     * order, or null. The list is read without a null check, so reloadShortcuts must have run.
     */
    public Shortcut findShortcutAt(int pageNumber, int posX, int posY, int folderId) {
        Shortcut foundShortcut = null;

        for (Shortcut shortcut : shortcuts) {
            if (shortcut instanceof AppShortcut) {
                // Check if this shortcut is located at passed position.
                AppShortcut appShortcut = (AppShortcut) shortcut;
                if (shortcut.getPageNumber() != pageNumber || shortcut.getPositionX() != posX ||
                        shortcut.getPositionY() != posY || appShortcut.getFolderId() != folderId) {
                    continue;
                }
            } else if ((shortcut instanceof FolderShortcut ||
                    shortcut instanceof WidgetShortcut ||
                    shortcut instanceof ActionWidgetShortcut ||
                    shortcut instanceof CustomWidgetShortcut)) {
                if (folderId != AppShortcut.NO_FOLDER) {
                    continue;
                }

                if (shortcut.getPageNumber() != pageNumber || shortcut.getPositionX() != posX ||
                        shortcut.getPositionY() != posY) {
                    continue;
                }
            } else {
                continue;
            }

            foundShortcut = shortcut;
            break;
        }

        return foundShortcut;
    }

    /**
     * Only looks at page 0, row 0 of the folder. dissolveFolder asks for column 0, where the shift
     * leaves a single remaining app.
     */
    public AppShortcut findFolderAppAt(int folderId, int posX) {
        if (shortcuts != null) {
            for (int i = 0; i < shortcuts.size(); i++) {
                Shortcut shortcut = shortcuts.get(i);
                if (!(shortcut instanceof AppShortcut)) {
                    continue;
                }

                AppShortcut appShortcut = (AppShortcut) shortcut;

                if (appShortcut.getFolderId() == folderId &&
                        appShortcut.getPageNumber() == 0 &&
                        appShortcut.getPositionY() == 0 &&
                        appShortcut.getPositionX() == posX) {
                    return appShortcut;
                }
            }
        }

        return null;
    }

    /**
     * Loads list of default apps for the given context.
     *
     * @param context - Launcher context
     * @return List of default apps.
     */
    public List<AppShortcut> loadDefaultApps(Context context) {
        // A missing asset or a read failure is logged, and whatever was collected so far is
        // returned, which can be an empty list.
        List<AppShortcut> appShortcuts = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        try {
            InputStream json = context.getAssets().open("defaultApps.json");

            InputStreamReader reader = new InputStreamReader(json);

            // Load our JSON file, based on the model.
            DefaultAppListJson defaultAppListJson =
                    new Gson()
                            .fromJson(reader, DefaultAppListJson.class);
            reader.close();

            // Phone app: first available candidate of the list.
            AppShortcut phoneShortcut = resolveFirstAvailable(defaultAppListJson.getPhone(),
                    packageManager);

            // Column 0 holds the phone, 1 messaging, 3 internet and 4 camera. Column 2 is never
            // filled here, and a category with no installed candidate leaves its column empty.
            if (phoneShortcut != null) {
                phoneShortcut.setPositionX(0);
                appShortcuts.add(phoneShortcut);
            }

            // Messaging app.
            AppShortcut messengerShortcut = resolveFirstAvailable(defaultAppListJson.getMsg(),
                    packageManager);

            if (messengerShortcut != null) {
                messengerShortcut.setPositionX(1);
                appShortcuts.add(messengerShortcut);
            }

            // Internet app.
            AppShortcut internetShortcut = resolveFirstAvailable(defaultAppListJson.getInternet(),
                    packageManager);

            if (internetShortcut != null) {
                internetShortcut.setPositionX(3);
                appShortcuts.add(internetShortcut);
            }

            // Camera app.
            AppShortcut cameraShortcut = resolveFirstAvailable(defaultAppListJson.getCamera(),
                    packageManager);

            if (cameraShortcut != null) {
                cameraShortcut.setPositionX(4);
                appShortcuts.add(cameraShortcut);
            }

        } catch (IOException e) {
            Log2.logError("Couldn't create shortcut.", e);
        }

        return appShortcuts;
    }

    private AppShortcut resolveFirstAvailable(List<String> list, PackageManager pm) {
        AppShortcut shortcut = null;
        for (String pair : list) {
            String[] packageAndActivity = pair.split("@");
            shortcut = resolveAppShortcut(pm, packageAndActivity[0], packageAndActivity.length > 1
                    ? packageAndActivity[1] : null);

            if (shortcut != null) {
                break;
            }
        }
        return shortcut;
    }

    public AppShortcut resolveAppShortcut(PackageManager pm, String packageName, String activity) {
        AppShortcut shortcut = null;

        // An explicit activity counts only if the package manager can resolve it as a component.
        if (!TextUtils.isEmpty(activity)) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, activity));
            if (pm.resolveActivity(intent, 0) != null) {
                shortcut = new AppShortcut(
                        0, 0, 0, packageName, activity, 0
                );
            }
        } else {
            // No activity class name given: use the package's launch intent.
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            // Falls back to the component of the package's launch intent, whose class can differ
            // from any configured one. Returns null when the package has no launch intent.
            if (intent != null) {
                ComponentName componentName = intent.getComponent();
                shortcut = new AppShortcut(
                        0, 0, 0,
                        componentName.getPackageName(),
                        componentName.getClassName(),
                        0
                );
            }
        }

        return shortcut;
    }

    /**
     * Order matters: the app is deleted first so it no longer occupies its slot, then the gap is
     * closed, then the remaining apps are counted.
     */
    public void removeAppFromFolder(AppShortcut appShortcut, Resources resources) {
        if (appShortcut != null) {
            getInstance().deleteAppShortcut(appShortcut);
            FolderShortcut folder =
                    getInstance().getFolderById(appShortcut.getFolderId());

            if (folder != null) {
                getInstance().shiftFolderItemsBack(resources, folder, appShortcut);

                // Verifies if there's only one app in the folder. If so, transfers this
                // app back to the home page and destroys the folder.
                List<Shortcut> items = getInstance().getFolderItems(folder);
                // With one app left after the shift, it sits at page 0, cell (0,0), which is where
                // dissolveFolder looks. With none left, findFolderAppAt finds nothing and the
                // folder stays.
                if (items.size() < 2) {
                    dissolveFolder(folder);
                }
            }
        }
    }

    /**
     * The last app takes the folder's page and cell on the home screen and loses its folder id.
     * The folder row is removed first, so the notification from upsertAppShortcut comes after the
     * folder has left the cache.
     */
    private void dissolveFolder(FolderShortcut folderShortcut) {
        int pageNumber = folderShortcut.getPageNumber();
        int positionX = folderShortcut.getPositionX();
        int positionY = folderShortcut.getPositionY();

        AppShortcut moveApp = getInstance().findFolderAppAt(folderShortcut.getId(), 0);
        if (moveApp != null) {
            moveApp.setPageNumber(pageNumber);
            moveApp.setPositionX(positionX);
            moveApp.setPositionY(positionY);
            moveApp.setFolderId(AppShortcut.NO_FOLDER);
            getInstance().removeFolderFromDb(folderShortcut);
            getInstance().upsertAppShortcut(moveApp);
        }
    }

    /**
     * Works on a snapshot from getAppShortcutsByPackage. Home apps are simply deleted, while
     * folder apps go through removeAppFromFolder so the folder is compacted and dissolved if
     * needed.
     */
    public void removePackageShortcuts(String packageName, Resources resources) {
        List<AppShortcut> shortcuts = getInstance().getAppShortcutsByPackage(packageName);

        for (int i = 0; i < shortcuts.size(); i++) {
            AppShortcut shortcut = shortcuts.get(i);
            if (shortcut.getFolderId() == AppShortcut.NO_FOLDER) {
                getInstance().deleteAppShortcut(shortcut);
            } else {
                getInstance().removeAppFromFolder(shortcut, resources);
            }
        }
    }
}
