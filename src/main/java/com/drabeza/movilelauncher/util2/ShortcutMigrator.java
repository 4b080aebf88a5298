/*
 * Copies home-screen favorites from the Google launcher's settings provider into this app's own
 * shortcut storage. migrateFavorites finds the provider authority, queries its favorites table,
 * renumbers desktop screens, and turns each application row into an AppShortcut and each
 * user-folder row into a FolderShortcut. createFolders then pairs apps with folders by the old
 * folder id: folders with two or more apps are inserted with their apps laid out in a grid, a lone
 * app takes its folder's place, and unfoldered apps are saved through ShortcutRepository. The
 * static shortcuts list holds app shortcuts already placed in folders so later apps can follow
 * them.
 */
package com.drabeza.movilelauncher.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.drabeza.movilelauncher.database.DatabaseHelper;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.prefs.DesktopPreferences;
import com.drabeza.movilelauncher.models.GoogleNowShortcut;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.themeboxapp.launcher.R;

import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Migrate shortcut data from the Google launcher to the app
 */
public class ShortcutMigrator {

    /**
     * App shortcuts written into folders during the current migration, in insertion order;
     * getFolderChildren reads it to find a folder's last child. It is replaced with a new list
     * each time the favorites query returns a cursor.
     */
    private static List<Shortcut> shortcuts;

    /**
     * Copy favorite shortcuts from the Google launcher to the app
     *
     * @param context
     * @param migrateHotseat whether the hotseat favorites are migrated too
     * @return true if any desktop pages were imported
     */
    public static boolean migrateFavorites(Context context, boolean migrateHotseat) {
        // Null when no installed provider passes the checks in findLauncherAuthority.
        String authority = findLauncherAuthority(context);

        // Maps the old launcher's screen numbers to the new page numbers.
        Map<Integer, Integer> pageUpgrades = new HashMap<>();

        // Points at the favorites table of the old launcher's provider, which holds its placed
        // items.
        Uri uri = new Uri.Builder().scheme("content").authority(authority)
                .appendPath("favorites").build();
        String[] projection = new String[]{
                BaseColumns._ID,
                LauncherSettings.ShortcutBase.TITLE,
                LauncherSettings.ShortcutBase.INTENT,
                LauncherSettings.ShortcutBase.CONTAINER,
                LauncherSettings.ShortcutBase.SCREEN,
                LauncherSettings.ShortcutBase.CELLX,
                LauncherSettings.ShortcutBase.CELLY,
                LauncherSettings.ShortcutBase.ITEM_TYPE
        };

        List<AppShortcut> appShortcutList = new ArrayList<>();
        List<FolderShortcut> folderShortcutList = new ArrayList<>();
        String selection = null;
        String[] selectionArgs = null;

        // Without hotseat migration, rows whose container is the hotseat id (-101) are filtered
        // out by the query itself.
        if (!migrateHotseat) {
            selection = LauncherSettings.ShortcutBase.CONTAINER + " != ?";
            selectionArgs = new String[]{String.valueOf(LauncherSettings.ShortcutBase.CONTAINER_HOTSEAT)};

        }

        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        // When the query yields no cursor nothing is read, createFolders runs on empty lists, and
        // false is returned.
        if (c != null) {
            List<GoogleNowShortcut> allShortcuts;
            shortcuts = new ArrayList<>();
            allShortcuts = GoogleNowShortcut.queryAllFromCursor(c);
            c.close();

            // Must run before the loop, which reads pageUpgrades for every desktop app and folder.
            assignPageNumbers(allShortcuts, pageUpgrades);

            PackageManager pm = context.getPackageManager();
            for (GoogleNowShortcut shortcutBase : allShortcuts) {
                // Rows of any other item type are skipped.
                if (shortcutBase.getType() == LauncherSettings.ShortcutBase.ITEM_TYPE_APPLICATION) {

                    // Null when the intent is missing, unparsable, has no component, or is not
                    // resolved by the repository; such rows are dropped.
                    AppShortcut appShortcut = findAppForIntent(pm, shortcutBase.getIntent());
                    if (appShortcut != null) {
                        appShortcut.setPositionX(shortcutBase.getCellX());
                        // Hotseat apps go to page 0 and keep only their column; desktop apps get
                        // their renumbered page and row; any other container is taken as the old
                        // folder id, matched later against each folder's temp id.
                        if (shortcutBase.getContainer() == LauncherSettings.ShortcutBase.CONTAINER_HOTSEAT) {
                            appShortcut.setPageNumber(0);
                        } else if (shortcutBase.getContainer() == LauncherSettings.ShortcutBase.CONTAINER_DESKTOP) {
                            appShortcut.setPositionY(shortcutBase.getCellY());
                            appShortcut.setPageNumber(pageUpgrades.get(shortcutBase.getPageNumber()));
                        } else {
                            appShortcut.setFolderId(shortcutBase.getContainer());
                        }
                        appShortcutList.add(appShortcut);
                    }

                } else if (shortcutBase.getType() == LauncherSettings.ShortcutBase.ITEM_TYPE_USER_FOLDER) {
                    // The old row id becomes the temp id that app rows name as their container; a
                    // hotseat folder is placed on page 0, row 0.
                    FolderShortcut folderShortcut;
                    if (shortcutBase.getContainer() == LauncherSettings.ShortcutBase.CONTAINER_HOTSEAT) {
                        folderShortcut = new FolderShortcut(0, shortcutBase.getCellX(), 0, shortcutBase.getTitle());
                        folderShortcut.setTempId(shortcutBase.getId());
                    } else {
                        folderShortcut = new FolderShortcut(
                                pageUpgrades.get(shortcutBase.getPageNumber()), shortcutBase.getCellX(),
                                shortcutBase.getCellY(), shortcutBase.getTitle());
                        folderShortcut.setTempId(shortcutBase.getId());
                    }
                    folderShortcutList.add(folderShortcut);
                }
            }
        }
        // Folders are resolved before any app is saved, since whether an app goes into a folder,
        // replaces a folder, or stands alone depends on how many apps share its folder id.
        createFolders(context, appShortcutList, folderShortcutList);
        if (pageUpgrades.size() > 0) {
            // One page per distinct old desktop screen, plus one because numbering starts at 2;
            // three screens become pages 2 to 4 and the page count is set to 4.
            DesktopPreferences.setNumPages(pageUpgrades.size() + 1);
            return true;
        }
        return false;
    }

    /**
     * Add numbers to pages so that their order is unchanged
     *
     * @param allShortcuts AllShortcuts to search pageNumber for
     * @param output       map from old page number to new page number, new numbers start at 2
     */
    private static void assignPageNumbers(List<GoogleNowShortcut> allShortcuts, Map<Integer, Integer> output) {
        // Collects each distinct desktop screen number once; hotseat and folder rows add no pages.
        ArrayList<Integer> pageNumbers = new ArrayList<>();
        for (GoogleNowShortcut shortcutBase : allShortcuts) {
            if (shortcutBase.getContainer() == LauncherSettings.ShortcutBase.CONTAINER_DESKTOP && !pageNumbers.contains(shortcutBase.getPageNumber())) {
                pageNumbers.add(shortcutBase.getPageNumber());
            }
        }
        Collections.sort(pageNumbers);
        // Sorted screens map to consecutive pages from 2 in the same order, so gaps close: screens
        // 0, 1 and 3 become pages 2, 3 and 4.
        int newPage = 2;
        for (int i = 0; i < pageNumbers.size(); i++) {
            output.put(pageNumbers.get(i), newPage);
            newPage++;
        }
    }

    /**
     * Matches apps to folders by the folder's temp id, which is the old row id, and decides how
     * each group is stored.
     */
    private static void createFolders(Context context, List<AppShortcut> shortcutList, List<FolderShortcut> folderShortcutList) {
        List<AppShortcut> currentFolderShortcuts = new ArrayList<>();
        for (FolderShortcut folderShortcut : folderShortcutList) {
            int folderTempId = folderShortcut.getTempId();
            // The list is reused for each folder, so it is cleared before collecting that folder's
            // apps.
            currentFolderShortcuts.clear();
            for (AppShortcut appShortcut : shortcutList) {
                if (appShortcut.getFolderId() == folderTempId) {
                    currentFolderShortcuts.add(appShortcut);
                }
            }
            // Apps are written here only for folders with two or more members.
            if (currentFolderShortcuts.size() > 1) {
                // Only create the folder if it has more than 1 AppShortcut
                createFolderWithApps(context.getResources(), folderShortcut, currentFolderShortcuts);
            } else if (currentFolderShortcuts.size() == 1) {
                // A folder of one app becomes that app, in the folder's place, saved below.
                AppShortcut appShortcut = currentFolderShortcuts.get(0);
                appShortcut.setPageNumber(folderShortcut.getPageNumber());
                appShortcut.setPositionX(folderShortcut.getPositionX());
                appShortcut.setPositionY(folderShortcut.getPositionY());
                appShortcut.setFolderId(AppShortcut.NO_FOLDER);
            }
        }
        // Only apps with NO_FOLDER are saved here; apps placed in created folders were already
        // written by createFolderWithApps.
        for (AppShortcut appShortcut : shortcutList) {
            if (appShortcut.getFolderId() == AppShortcut.NO_FOLDER) {
                ShortcutRepository.getInstance().saveAppShortcut(appShortcut);
            }
        }
    }

    /**
     * Create new folder and add all the apps to it, positioning them correctly
     *
     * @param folder the folder to be created
     * @param apps   apps that goes to the folder
     */
    private static void createFolderWithApps(Resources resources, FolderShortcut folder, List<AppShortcut> apps) {
        // Insert the folder first, to get the ID
        DatabaseHelper helper = DatabaseHelper.getInstance();
        try {
            // createIfNotExists returns the stored folder, whose id the apps below take as their
            // folder id.
            FolderShortcut folderShortcut = helper.getFolderShortcutDao().createIfNotExists(folder);
            Dao<AppShortcut, Integer> shortcutDao = helper.getAppShortcutDao();
            int folderAppsCount = apps.size();
            // The first pass places apps 0 and 1 at columns 0 and 1 of row 0 on page 0; index 1 is
            // then skipped, and from index 2 each app is placed after the last child through
            // addAppToFolder. Callers pass at least two apps, which apps.get(1) needs.
            for (int i = 0; i < folderAppsCount; i++) {
                if (i == 0) {
                    AppShortcut appShortcut1 = apps.get(0);
                    AppShortcut appShortcut2 = apps.get(1);
                    appShortcut1.setPageNumber(0);
                    appShortcut1.setPositionX(0);
                    appShortcut1.setPositionY(0);
                    appShortcut1.setFolderId(folderShortcut.getId());
                    appShortcut2.setPageNumber(0);
                    appShortcut2.setPositionX(1);
                    appShortcut2.setPositionY(0);
                    appShortcut2.setFolderId(folderShortcut.getId());

                    AppShortcut createdShortcut1 = shortcutDao.createIfNotExists(appShortcut1);
                    AppShortcut createdShortcut2 = shortcutDao.createIfNotExists(appShortcut2);
                    // Recording both created shortcuts lets positionShortcut find them as the
                    // folder's current children.
                    if (shortcuts != null && !shortcuts.contains(createdShortcut1) && !shortcuts.contains(createdShortcut2)) {
                        shortcuts.add(createdShortcut1);
                        shortcuts.add(createdShortcut2);
                    }
                } else if (i > 1) {
                    AppShortcut app = apps.get(i);
                    addAppToFolder(resources, folderShortcut, app);
                }
            }
        } catch (SQLException e) {
            Log2.logError("Error in adding shortcut to DB. " + e.getLocalizedMessage());
        }
        // Released after the work whether or not a SQLException was caught, since the catch does
        // not rethrow.
        OpenHelperManager.releaseHelper();
    }

    /**
     * Add a AppShortcut to an already existing folder
     *
     * @param folder
     * @param shortcut
     */
    private static void addAppToFolder(Resources resources, FolderShortcut folder, AppShortcut shortcut) {
        // Positioning reads the static shortcuts list, so the previous app in this folder must
        // already be recorded there.
        shortcut = positionShortcut(resources, folder, shortcut);
        try {
            DatabaseHelper.getInstance().getAppShortcutDao().createOrUpdate(shortcut);
            // Recording the new shortcut makes it the last child for the next app added to the
            // same folder.
            if (shortcuts != null && !shortcuts.contains(shortcut)) {
                shortcuts.add(shortcut);
            }
        } catch (SQLException e) {
            Log2.logError("Error in adding AppShortcut to DB. " + e.getLocalizedMessage());
        }
        OpenHelperManager.releaseHelper();
    }

    /**
     * Position a AppShortcut inside a folder
     *
     * @param folder
     * @param shortcut
     * @return the positioned shortcut
     */
    private static AppShortcut positionShortcut(Resources resources, FolderShortcut folder, AppShortcut shortcut) {
        // Continues the folder grid from its last recorded child: next column, else first column
        // of the next row, else first cell of a new page; a folder with no recorded children
        // starts at page 0, cell (0,0).
        List<Shortcut> folderApps = getFolderChildren(folder);
        int positionX = 0;
        int positionY = 0;
        int pageNum = 0;
        if (folderApps.size() > 0) {
            Shortcut lastShortcut = folderApps.get(folderApps.size() - 1);
            int folderRows = resources.getInteger(R.integer.folder_shortcut_rows);
            int folderColumns = resources.getInteger(R.integer.folder_shortcut_columns);
            positionX = lastShortcut.getPositionX();
            positionY = lastShortcut.getPositionY();
            pageNum = lastShortcut.getPageNumber();
            // With a 4 by 4 grid, after (3,1) comes (0,2); after (3,3) on page 0 comes (0,0) on
            // page 1; after (1,0) comes (2,0).
            if (lastShortcut.getPositionX() == folderColumns - 1 && positionY < folderRows - 1) {
                positionX = 0;
                positionY++;
            } else if (lastShortcut.getPositionX() == folderColumns - 1 && positionY == folderRows - 1) {
                positionX = 0;
                positionY = 0;
                pageNum++;
            } else {
                positionX++;
            }
        }
        shortcut.setPageNumber(pageNum);
        shortcut.setPositionX(positionX);
        shortcut.setPositionY(positionY);
        shortcut.setFolderId(folder.getId());
        return shortcut;
    }

    /**
     * Get the list of children for the folder
     *
     * @param folder
     * @return the migrated app shortcuts inside the folder
     */
    private static List<Shortcut> getFolderChildren(FolderShortcut folder) {
        // Searches only shortcuts recorded during this migration, not the database, keeping their
        // insertion order.
        List<Shortcut> folderApps = new ArrayList<>();
        if (shortcuts != null) {
            for (int i = 0; i < shortcuts.size(); i++) {
                Shortcut shortcut = shortcuts.get(i);
                if (shortcut instanceof AppShortcut && ((AppShortcut) shortcut).getFolderId() == folder.getId()) {
                    folderApps.add(shortcut);
                }
            }
        }
        return folderApps;
    }

    /**
     * Turns the stored intent URI into the app shortcut for its component; returns null for a null
     * or unparsable URI or an intent with no component.
     */
    private static AppShortcut findAppForIntent(PackageManager pm, String intentUri) {
        if (intentUri != null) {
            try {
                Intent intent = Intent.parseUri(intentUri, 0);
                if (intent != null && intent.getComponent() != null) {
                    String className = intent.getComponent().getClassName();
                    String packageName = intent.getComponent().getPackageName();
                    return ShortcutRepository.getInstance().resolveAppShortcut(pm, packageName, className);
                }
            } catch (URISyntaxException e) {
                Log2.logError("Couldn't find app for intent " + intentUri);
            }
        }
        return null;
    }

    /**
     * Get the authority of the Google launcher settings provider
     *
     * @param context
     * @return the authority, or null if none was found
     */
    private static String findLauncherAuthority(Context context) {
        // Scans the providers of every installed package and returns the first authority that
        // passes the checks below, or null.
        String authority = null;
        List<PackageInfo> packages = context.getPackageManager().
                getInstalledPackages(PackageManager.GET_PROVIDERS);

        if (packages == null || packages.size() == 0) {
            return null;
        }

        for (PackageInfo packageInfo : packages) {
            ProviderInfo[] providers = packageInfo.providers;
            if (providers == null) {
                continue;
            }

            for (ProviderInfo provider : providers) {
                final String readPermission = provider.readPermission;
                final String writePermission = provider.writePermission;
                // Providers missing either permission cannot qualify and are skipped.
                if (readPermission == null || writePermission == null) {
                    continue;
                }

                boolean readGoogleSettings = false;
                boolean writeGoogleSettings = false;

                // Look for system ShortcutBase providers with the appropriate
                // read/write permissions
                boolean readSettings = readPermission.
                        startsWith("com.google.android.")
                        && readPermission.endsWith(".permission.READ_SETTINGS");
                boolean writeSettings = writePermission.
                        startsWith("com.google.android.")
                        && writePermission.endsWith(".permission.WRITE_SETTINGS");

                // A provider qualifies only when its authority is exactly the launcher settings
                // authority and both permissions match the read and write settings patterns above.
                if ("com.google.android.launcher.settings".equals(provider.authority)) {
                    readGoogleSettings = readSettings;
                    writeGoogleSettings = writeSettings;
                }

                if (readGoogleSettings && writeGoogleSettings) {
                    authority = provider.authority;
                    break;
                }
            }
            // Stops the outer loop once a match is found in this package.
            if (authority != null) {
                break;
            }
        }
        return authority;
    }

    /**
     * Column names and code values of the old launcher's favorites table as read by
     * migrateFavorites; a container other than the desktop or hotseat ids is treated as the id of
     * the folder holding the item.
     */
    private static class LauncherSettings {

        public static final class ShortcutBase {
            /**
             * The container holding the favorite
             * <P>Type: INTEGER</P>
             */
            public static final String CONTAINER = "container";

            /**
             * The screen holding the favorite.
             * <P>Type: INTEGER</P>
             */
            public static final String SCREEN = "screen";

            /**
             * {@code type} for favorites that specify an application or component.
             */
            public static final int ITEM_TYPE_APPLICATION = 0;

            /**
             * {@code type} for favorites that are user created folders.
             */
            public static final int ITEM_TYPE_USER_FOLDER = 2;

            /**
             * Special container id representing the hotseat.
             */
            public static final int CONTAINER_HOTSEAT = -101;

            /**
             * Special container id representing the desktop.
             */
            public static final int CONTAINER_DESKTOP = -100;

            /**
             * The Intent URL of the favorite.
             * <P>Type: TEXT</P>
             */
            public static final String INTENT = "intent";

            /**
             * The title of the favorite.
             * <P>Type: TEXT</P>
             */
            public static final String TITLE = "title";

            /**
             * The position of the favorite in its container.
             * <P>Type: INTEGER</P>
             */
            public static final String CELLX = "cellX";

            /**
             * The position of the favorite in its container.
             * <p> Type: INTEGER </P>
             */
            public static final String CELLY = "cellY";

            /**
             * The type of the favorite
             * <P>Type: INTEGER</P>
             *
             * @see #ITEM_TYPE_APPLICATION
             * @see #ITEM_TYPE_USER_FOLDER
             */
            public static final String ITEM_TYPE = "itemType";
        }

    }
}
