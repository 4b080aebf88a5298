/*
 * Builds smart folders from the bundled smartFolders.json asset and places them on the page given
 * by OnboardingScenario.getSmartFoldersPage(). createSmartFolders reads the folder definitions
 * through loadSmartFolderJson and resolves each listed app through ShortcutRepository. Each
 * definition with at least two resolvable apps becomes a FolderShortcut, placed in a grid one row
 * and one column smaller than the resource dimensions. getFolderName maps each definition's name
 * key to a localized string. The class keeps no state beyond its lazily created instance.
 */
package com.drabeza.movilelauncher.loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.drabeza.movilelauncher.exceptions.LauncherStateException;
import com.drabeza.movilelauncher.models.SmartFolder;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.json.SmartFolderAppJson;
import com.drabeza.movilelauncher.models.json.SmartFolderJson;
import com.drabeza.movilelauncher.models.json.SmartFoldersJson;
import com.drabeza.movilelauncher.scenario.OnboardingScenario;
import com.drabeza.movilelauncher.util.Log2;
import com.themeboxapp.launcher.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public final class SmartFolderManager {

    private static SmartFolderManager instance;

    private SmartFolderManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SmartFolderManager getInstance() {
        if (instance == null) {
            instance = new SmartFolderManager();
        }

        return instance;
    }

    /**
     * Returns an empty list when the asset cannot be opened or read, so the caller then builds no
     * folders.
     */
    private List<SmartFolderJson> loadSmartFolderJson(Context context) {
        List<SmartFolderJson> smartFolderList = new ArrayList<>();
        try {
            InputStream iStream = context.getAssets().open("smartFolders.json");
            Reader r = new InputStreamReader(iStream);
            SmartFoldersJson folders = new Gson().fromJson(r, SmartFoldersJson.class);
            r.close();
            smartFolderList = folders.getSmartFolderList();
        } catch (IOException e) {
            Log2.logError("Couldn't create a list of SmartFolder from Json.", e);
        }

        return smartFolderList;
    }

    /**
     * Returns one SmartFolder for each folder created, in asset order, each carrying how many apps
     * resolved for it.
     */
    public List<SmartFolder> createSmartFolders(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<SmartFolderJson> smartFolderList = loadSmartFolderJson(context);
        List<SmartFolder> smartFolders = new ArrayList<>();
        List<AppShortcut> appShortcuts = new ArrayList<>();
        int columns = context.getResources().getInteger(R.integer.num_columns);
        // Each dimension drops by one when it is positive, so a 5 by 5 resource grid leaves 4 by 4
        // = 16 slots. When either dimension ends up 0, the capacity is 0 and the loop breaks
        // before the modulo by columns below can run.
        columns = columns > 0 ? columns - 1 : columns;
        int rows = context.getResources().getInteger(R.integer.num_rows);
        rows = rows > 0 ? rows - 1 : rows;
        int position = 0;
        for (SmartFolderJson smartFolderJson : smartFolderList) {
            // Once position reaches the slot count, all remaining definitions are skipped.
            if (position < (columns * rows)) {

                // The same list is reused for every definition, so it must be emptied before the
                // next definition's apps are resolved.
                appShortcuts.clear();
                smartFolderJson.clearRepeatedMembers();

                for (SmartFolderAppJson smartFolderAppJson : smartFolderJson.getSmartFolderApps()) {
                    AppShortcut appShortcut = ShortcutRepository.getInstance().resolveAppShortcut(packageManager,
                            smartFolderAppJson.getPackageName(), smartFolderAppJson.getActivityName());
                    // Apps that resolve to null are left out and do not count toward the two-app
                    // minimum.
                    if (appShortcut != null) {
                        appShortcuts.add(appShortcut);
                    }
                }

                //A smart folder has at least two app shortcuts
                if (appShortcuts.size() > 1) {
                    String smartFolderName = getFolderName(context, smartFolderJson);
                    // Slots fill from the highest x and y downward. With 4 columns and 4 rows,
                    // position 0 gives (3,3), position 3 gives (0,3), and position 4 wraps to
                    // (3,2).
                    int x = columns - position % columns - 1;
                    int y = rows - (position / columns) - 1;
                    FolderShortcut smartFolder = new FolderShortcut(OnboardingScenario.getSmartFoldersPage(),
                            x, y, smartFolderName);
                    ShortcutRepository.getInstance().addAppsToFolder(context.getResources(), smartFolder, appShortcuts);
                    smartFolders.add(new SmartFolder(appShortcuts.size(), smartFolder));
                    // Advanced only when a folder is created, so skipped definitions leave no gaps
                    // in the grid.
                    position++;
                }
            } else {
                break;
            }
        }

        return smartFolders;
    }

    /**
     * Any name key other than the six listed throws LauncherStateException, which propagates out
     * of createSmartFolders.
     */
    private String getFolderName(Context context, SmartFolderJson smartFolderJson) {
        Resources resources = context.getResources();
        String folderName;
        switch (smartFolderJson.getSmartFolderName()) {
            case "smart_folder_name_games":
                folderName = resources.getString(R.string.smart_folder_name_games);
                break;
            case "smart_folder_name_music":
                folderName = resources.getString(R.string.smart_folder_name_music);
                break;
            case "smart_folder_name_photograph":
                folderName = resources.getString(R.string.smart_folder_name_photograph);
                break;
            case "smart_folder_name_social":
                folderName = resources.getString(R.string.smart_folder_name_social);
                break;
            case "smart_folder_name_tools":
                folderName = resources.getString(R.string.smart_folder_name_tools);
                break;
            case "smart_folder_name_entertainment":
                folderName = resources.getString(R.string.smart_folder_name_entertainment);
                break;
            default:
                throw new LauncherStateException("String Resource Not Found!!!");
        }

        return folderName;
    }
}
