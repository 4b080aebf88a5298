/*
 * A Robolectric test that sends package broadcasts to a running launcher and reads the text of the
 * drawer list, the desktop pager and the dock after each one. The setup order matters. The folder
 * must exist, Camera must be launched to count as recent, and the drawer must be open before the
 * broadcasts, so the checked list is the drawer's.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.themeboxapp.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Installs, updates and removals reach the drawer, the desktop, its folders and the recent apps.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageChangesTest {

    @Test
    public void installUpdateAndRemovalRefreshDrawerDockFoldersAndRecents() {
        LauncherActivity activity = AppDrawerTest.startLauncher();
        // A folder on the first page holds Camera and Calculator; Camera is a recent app.
        ShortcutRepository.getInstance().createFolderWithApps(new FolderShortcut(1, 3, 4, "Photos"),
                new AppShortcut(0, 0, 0, "com.android.camera2", "com.android.camera2.MainActivity", 0),
                new AppShortcut(0, 1, 0, "com.android.calculator2", "com.android.calculator2.MainActivity", 0));
        // Launching Camera from the dock is what puts it among the recent apps.
        AppDrawerTest.cellOf(activity.findViewById(R.id.dock), "Camera").performClick();
        LauncherHost.settle();
        AppDrawerTest.openDrawer(activity);
        View list = activity.findViewById(R.id.recycler_view);

        LauncherHost.installApp("com.example.abacus", "Abacus");
        // An install is a single ADDED broadcast, with the flag false because nothing is being
        // replaced.
        LauncherHost.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.abacus", false);
        assertEquals("A Abacus B Browser C Calculator Camera", LauncherHost.texts(list));

        LauncherHost.installApp("com.example.abacus", "Abacus Pro");
        // An update arrives as REMOVED then ADDED with the flag true. The drawer must show the new
        // label "Abacus Pro" rather than drop the app.
        LauncherHost.sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.abacus", true);
        LauncherHost.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.abacus", true);
        assertEquals("A Abacus Pro B Browser C Calculator Camera", LauncherHost.texts(list));
        // The update leaves the desktop untouched, and the Photos folder is still there.
        assertEquals("Themes Preferences Help Memory cleaner Search Photos",
                LauncherHost.texts(activity.findViewById(R.id.pager)));

        // The package is deleted from the shadow package manager first, so the launcher finds it
        // gone when it handles the broadcast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.android.camera2");
        LauncherHost.sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.android.camera2", false);
        // With Camera gone, no recent apps are left, so the empty-recents text shows.
        assertEquals("No recent apps yet A Abacus Pro B Browser C Calculator", LauncherHost.texts(list));
        // The folder is left with one app, so that app takes the folder's place.
        assertEquals("Themes Preferences Help Memory cleaner Search Calculator",
                LauncherHost.texts(activity.findViewById(R.id.pager)));
        // Back closes the drawer. The dock is then read to confirm Camera was taken out of it as
        // well.
        activity.onBackPressed();
        LauncherHost.settle();
        assertEquals("Phone Messages Browser", LauncherHost.texts(activity.findViewById(R.id.dock)));
    }
}
