/*
 * Tests first-run import from another launcher's favorites. installPreviousLauncher registers a
 * package with an exported FavoritesProvider, which carries a read permission and the given write
 * permission, and creates that provider. favorite inserts rows shaped like a launcher favorites
 * table. Only then does LauncherHost.start run the launcher, so the rows exist when its database
 * is made. The two tests differ only in the write permission and the rows inserted.
 */
package com.drabeza.movilelauncher;

import static com.drabeza.movilelauncher.models.GoogleNowShortcut.APP_SHORTCUT_TYPE;
import static com.drabeza.movilelauncher.models.GoogleNowShortcut.CONTAINER_DESKTOP;
import static com.drabeza.movilelauncher.models.GoogleNowShortcut.CONTAINER_DOCK;
import static com.drabeza.movilelauncher.models.GoogleNowShortcut.FOLDER_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.prefs.DesktopPreferences;
import com.google.android.launcher.FavoritesProvider;
import com.themeboxapp.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * First run: the favorites of the previous launcher's provider are imported when the database is made.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportFavoritesTest {

    /** Installs the previous launcher with its favorites provider, as a device holding it has it. */
    private static FavoritesProvider installPreviousLauncher(String writePermission) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.google.android.launcher";
        ProviderInfo provider = new ProviderInfo();
        provider.authority = FavoritesProvider.AUTHORITY;
        provider.name = FavoritesProvider.class.getName();
        provider.packageName = app.packageName;
        provider.applicationInfo = app;
        // Exported, with its read permission, so the launcher can query it across packages.
        provider.exported = true;
        provider.readPermission = FavoritesProvider.READ_PERMISSION;
        // null in the second test leaves the provider without its write permission, and then
        // nothing is imported.
        provider.writePermission = writePermission;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = app.packageName;
        packageInfo.applicationInfo = app;
        packageInfo.providers = new ProviderInfo[] {provider};
        // The package manager must know the package and its provider for the authority to resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        // Created with the same ProviderInfo so the provider reports the authority and permissions
        // set above.
        return Robolectric.buildContentProvider(FavoritesProvider.class).create(provider).get();
    }

    private static void favorite(FavoritesProvider provider, int id, String title, String pkg, int container,
                                 int screen, int x, int y, int type) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("title", title);
        // Same component form as the ".MainActivity" that LauncherHost installs for each app;
        // folders carry no intent.
        row.put("intent", pkg == null ? null : "#Intent;component=" + pkg + "/.MainActivity;end");
        // Either the desktop or dock constant, or a folder row's _id: rows 3 and 4 sit in Chat
        // (2), row 8 in Web (7).
        row.put("container", container);
        row.put("screen", screen);
        row.put("cellX", x);
        row.put("cellY", y);
        row.put("itemType", type);
        provider.insert(FavoritesProvider.CONTENT_URI, row);
    }

    @Test
    public void favoritesLandFromPageTwo() {
        LauncherHost.installApps();
        FavoritesProvider provider = installPreviousLauncher(FavoritesProvider.WRITE_PERMISSION);
        favorite(provider, 1, "Camera", "com.android.camera2", CONTAINER_DESKTOP, 0, 1, 2, APP_SHORTCUT_TYPE);
        favorite(provider, 2, "Chat", null, CONTAINER_DESKTOP, 3, 0, 0, FOLDER_TYPE);
        favorite(provider, 3, "Phone", "com.android.dialer", 2, 0, 0, 0, APP_SHORTCUT_TYPE);
        favorite(provider, 4, "Messages", "com.android.messaging", 2, 0, 1, 0, APP_SHORTCUT_TYPE);
        favorite(provider, 5, "Calculator", "com.android.calculator2", CONTAINER_DOCK, 0, 2, 0, APP_SHORTCUT_TYPE);
        // com.example.gone is not among LauncherHost.APPS, so no installed app matches it.
        favorite(provider, 6, "Missing", "com.example.gone", CONTAINER_DESKTOP, 0, 3, 3, APP_SHORTCUT_TYPE);
        favorite(provider, 7, "Web", null, CONTAINER_DESKTOP, 0, 2, 2, FOLDER_TYPE);
        favorite(provider, 8, "Browser", "com.android.chrome", 7, 0, 0, 0, APP_SHORTCUT_TYPE);

        LauncherActivity activity = LauncherHost.start().get();

        // Screens 0 and 3 become pages 2 and 3; the hotseat and the app not installed stay out, and
        // the folder of one app is that app.
        assertEquals(3, DesktopPreferences.getNumPages());
        assertTrue(LauncherHost.texts(activity.findViewById(R.id.pager)).endsWith("Search Camera Browser Chat"));
        // get(0) takes the Chat folder as the first shortcut on page 3, and its two apps are Phone
        // and Messages.
        Shortcut folder = ShortcutRepository.getInstance().getShortcutsOnPage(3).get(0);
        assertEquals(2, ShortcutRepository.getInstance().getFolderAppShortcuts(folder.getId(), 0).size());
    }

    @Test
    public void withoutTheProviderPermissionsTheFirstRunLayoutStandsAlone() {
        LauncherHost.installApps();
        favorite(installPreviousLauncher(null), 1, "Camera", "com.android.camera2", CONTAINER_DESKTOP, 0, 1, 2, APP_SHORTCUT_TYPE);

        LauncherActivity activity = LauncherHost.start().get();

        // Two pages and an empty page 2 show that no page was added for the import.
        assertEquals(2, DesktopPreferences.getNumPages());
        assertTrue(LauncherHost.texts(activity.findViewById(R.id.pager)).endsWith("Memory cleaner Search"));
        assertTrue(ShortcutRepository.getInstance().getShortcutsOnPage(2).isEmpty());
    }
}
