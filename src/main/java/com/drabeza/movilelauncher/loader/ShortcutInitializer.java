/*
 * Builds the first home screen layout from the onboarding scenario's default layout JSON and saves
 * each entry through ShortcutRepository. Each entry's type picks a branch. "activity" maps a known
 * name to one of this app's own activities. "folder" gathers the resolvable packages into one
 * folder. "shortcut" saves the first package that resolves. "widget" saves a widget shortcut when
 * the widget's package is installed. Page and x/y positions are copied from the entry as they are.
 */
package com.drabeza.movilelauncher.loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.activities.MemoryCleanerActivity;
import com.drabeza.movilelauncher.activities.PreferencesActivity;
import com.drabeza.movilelauncher.activities.SupportFeedbackActivity;
import com.drabeza.movilelauncher.activities.ThemeStoreActivity;
import com.drabeza.movilelauncher.models.WidgetInfo;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.CustomWidgetShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.json.InitialShortcutsJson;
import com.drabeza.movilelauncher.scenario.OnboardingScenario;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.drabeza.movilelauncher.views.widgets.ShortcutWidget;
import com.drabeza.movilelauncher.views.widgets.ShortcutWidgetFactory;

import java.util.ArrayList;
import java.util.List;

public final class ShortcutInitializer {

    private static ShortcutInitializer instance;
    private static final String TAG = ShortcutInitializer.class.getSimpleName();

    private ShortcutInitializer(){ }

    public static synchronized ShortcutInitializer getInstance() {
        if (instance == null) {
            instance = new ShortcutInitializer();
        }
        return instance;
    }

    /**
     * Entries are handled in order by type, and unknown types are ignored. A JsonParseException
     * thrown while parsing or handling entries stops all remaining entries, and only that is logged.
     */
    public void loadInitialShortcuts(){
        // One PackageManager is reused to resolve every entry.
        PackageManager packageManager = AppApplication.appContext.getPackageManager();
        try {
            // The JSON is an array; each element becomes one InitialShortcutsJson and is handled
            // in array order.
            InitialShortcutsJson[] shortcutsJsonList = new Gson().fromJson(OnboardingScenario.getDefaultLayoutJson(), InitialShortcutsJson[].class);
            for(InitialShortcutsJson json : shortcutsJsonList){
                switch (json.getType()) {
                    case "activity":
                        AppShortcut appShortcut;
                        // Only the first name in the app array is read for this type; names
                        // outside the four cases below save nothing.
                        switch (json.getApp()[0]){
                            case "ThemeStoreActivity":
                                // Resolved against this app's own package name. A null result
                                // skips the entry without logging.
                                appShortcut = ShortcutRepository.getInstance().resolveAppShortcut(packageManager, AppApplication.appContext.getPackageName(), ThemeStoreActivity.class.getName());
                                if(appShortcut != null){
                                    appShortcut.setPageNumber(json.getPage());
                                    appShortcut.setPositionX(json.getPositionX());
                                    appShortcut.setPositionY(json.getPositionY());
                                    ShortcutRepository.getInstance().saveAppShortcut(appShortcut);
                                    Log2.logDebug(TAG, "Adding ThemeStoreActivity activity");
                                }
                                break;
                            case "SupportFeedbackActivity":
                                appShortcut = ShortcutRepository.getInstance().resolveAppShortcut(packageManager, AppApplication.appContext.getPackageName(), SupportFeedbackActivity.class.getName());
                                if(appShortcut != null){
                                    appShortcut.setPageNumber(json.getPage());
                                    appShortcut.setPositionX(json.getPositionX());
                                    appShortcut.setPositionY(json.getPositionY());
                                    ShortcutRepository.getInstance().saveAppShortcut(appShortcut);
                                    Log2.logDebug(TAG, "Adding SupportFeedbackActivity activity");
                                }
                                break;
                            case "PreferencesActivity":
                                appShortcut = ShortcutRepository.getInstance().resolveAppShortcut(packageManager, AppApplication.appContext.getPackageName(), PreferencesActivity.class.getName());
                                if(appShortcut != null){
                                    appShortcut.setPageNumber(json.getPage());
                                    appShortcut.setPositionX(json.getPositionX());
                                    appShortcut.setPositionY(json.getPositionY());
                                    ShortcutRepository.getInstance().saveAppShortcut(appShortcut);
                                    Log2.logDebug(TAG, "Adding PreferencesActivity activity");
                                }
                                break;
                            case "MemoryCleanerActivity":
                                appShortcut = ShortcutRepository.getInstance().resolveAppShortcut(packageManager, AppApplication.appContext.getPackageName(), MemoryCleanerActivity.class.getName());
                                if(appShortcut != null){
                                    appShortcut.setPageNumber(json.getPage());
                                    appShortcut.setPositionX(json.getPositionX());
                                    appShortcut.setPositionY(json.getPositionY());
                                    ShortcutRepository.getInstance().saveAppShortcut(appShortcut);
                                    Log2.logDebug(TAG, "Adding MemoryCleanerActivity activity");
                                }
                                break;
                        }
                        break;
                    case "folder":
                        final List<AppShortcut> folderShortcuts = new ArrayList<>();
                        for (String app : json.getApp()) {
                            // Each name is resolved as a package with an empty activity name, the
                            // same way the shortcut branch does it.
                            AppShortcut shortcut = ShortcutRepository.getInstance().resolveAppShortcut(packageManager, app, "");
                            if (shortcut != null) {
                                folderShortcuts.add(shortcut);
                                Log2.logDebug(TAG, "Adding shortcut inside folder for: " + app);
                            }
                        }
                        // A folder is saved only when at least two apps resolve. Example: ["a",
                        // "b", "c"] where only "b" resolves saves nothing, and that single
                        // shortcut is dropped too.
                        if (folderShortcuts.size() > 1) {
                            // The entry's page and position go to the folder; the member shortcuts
                            // are passed to addAppsToFolder without positions set here.
                            FolderShortcut folderShortcut = new FolderShortcut(json.getPage(), json.getPositionX(), json.getPositionY(), json.getName());
                            ShortcutRepository.getInstance().addAppsToFolder(AppApplication.appContext.getResources(), folderShortcut, folderShortcuts);
                            Log2.logDebug(TAG, "Adding folder: " + json.getName());
                        }
                        break;
                    case "shortcut":
                        // The names act as fallbacks. The first that resolves is saved at the
                        // entry's position, and later ones are ignored. Example: ["x", "y"] with
                        // "x" not resolving saves "y".
                        for (String app : json.getApp()) {
                            AppShortcut shortcut = ShortcutRepository.getInstance().resolveAppShortcut(packageManager, app, "");
                            if (shortcut != null) {
                                shortcut.setPageNumber(json.getPage());
                                shortcut.setPositionX(json.getPositionX());
                                shortcut.setPositionY(json.getPositionY());
                                ShortcutRepository.getInstance().saveAppShortcut(shortcut);
                                Log2.logDebug(TAG, "Adding shortcut for: " + app);
                                // Leaves only the inner for loop; the outer switch is then ended
                                // by the break below.
                                break;
                            }
                        }
                        break;
                    case "widget":
                        Context context = AppApplication.appContext;
                        Resources resources = context.getResources();
                        String packageName = AppApplication.appContext.getPackageName();
                        int widgetCode = json.getWidgetCode();
                        // The widget code from JSON chooses the widget, and its package decides
                        // whether it is installed.
                        ShortcutWidget widget = ShortcutWidgetFactory.create(widgetCode);
                        if(AppUtils.isPackageInstalled(context, widget.getPackageName())){
                            WidgetInfo item = new WidgetInfo(context, widget);
                            // Cell spans come from the widget info using the app's resources.
                            int spanX = item.getCellSpanX(resources);
                            int spanY = item.getCellSpanY(resources);
                            // Saved under this app's own package name with the widget code, not
                            // under the widget's package.
                            CustomWidgetShortcut customWidgetShortcut = new CustomWidgetShortcut(json.getPage(), json.getPositionX(), json.getPositionY(), packageName, widgetCode, spanX, spanY);
                            ShortcutRepository.getInstance().saveCustomWidgetShortcut(customWidgetShortcut);
                            Log2.logDebug(TAG, "Adding widget: " + widgetCode);
                        }
                        break;
                }
            }
        } catch (JsonParseException e) {
            Log2.logError(TAG + "InitialShortcuts Json Parse Exception", e);
        }
    }
}
