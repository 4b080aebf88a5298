/*
 * Launches apps from the dock, the drawer and the drawer's recent-apps header, and checks each
 * started intent through Robolectric's record of started activities. Six apps are started in a set
 * order, so the recent-apps list must drop the oldest and keep five. The list is then read
 * straight from its database table, waiting as long as needed because the table is written by
 * background work.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.database.DatabaseHelper;
import com.drabeza.movilelauncher.models.db.RecentApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.themeboxapp.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tapping an app on the desktop, in the drawer or in its recent-apps header starts it and makes it
 * the most recent app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void tappedAppsStartAndBecomeRecentFiveAtMost() throws SQLException {
        LauncherActivity activity = AppDrawerTest.startLauncher();
        ShadowActivity screen = shadowOf(activity);
        // Takes the start left from launcher startup, if any, so the next read returns the tap's
        // intent.
        screen.getNextStartedActivity();

        AppDrawerTest.cellOf(activity.findViewById(R.id.dock), "Phone").performClick();
        // flattenToShortString writes the package, a slash, and the class relative to the package.
        assertEquals("com.android.dialer/.MainActivity",
                screen.getNextStartedActivity().getComponent().flattenToShortString());
        LauncherHost.settle();
        AppDrawerTest.openDrawer(activity);
        // Each row of APPS holds the package, then the label. Each app is first found by searching
        // for its label. With Phone, this makes six launches, and Phone, the oldest, falls out of
        // the five.
        for (String[] app : new String[][] {LauncherHost.APPS[4], LauncherHost.APPS[3],
                LauncherHost.APPS[2], LauncherHost.APPS[5], LauncherHost.APPS[1]}) {
            AppDrawerTest.search(activity, app[1]);
            AppDrawerTest.cellOf(activity.findViewById(R.id.recycler_view), app[1]).performClick();
            assertEquals(app[0], screen.getNextStartedActivity().getComponent().getPackageName());
            LauncherHost.settle();
        }

        // Back closes the drawer, and reopening it rebuilds the recent-apps header; its four cells
        // must each show an icon.
        activity.onBackPressed();
        AppDrawerTest.openDrawer(activity);
        for (int id : new int[] {R.id.viewCell_0, R.id.viewCell_1, R.id.viewCell_2, R.id.viewCell_3}) {
            assertNotNull(((ImageView) activity.findViewById(id).findViewById(R.id.img_app_icon)).getDrawable());
        }
        // Most recent first, the list is APPS[1], APPS[5], APPS[2], and so on, so viewCell_1 is
        // APPS[5]. Starting it again moves it to the front, which gives the order in kept.
        activity.findViewById(R.id.viewCell_1).performClick();
        assertEquals("com.google.android.googlequicksearchbox",
                screen.getNextStartedActivity().getComponent().getPackageName());
        LauncherHost.settle();

        // The table the next start reads them from, most recent first.
        final String kept = "[com.google.android.googlequicksearchbox, com.android.messaging, "
                + "com.android.chrome, com.android.camera2, com.android.calculator2]";
        // Settles until the table matches or time runs out; the assert after the loop then reports
        // the last read.
        AppDrawerTest.settleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return kept.equals(storedRecentApps());
            }
        });
        assertEquals(kept, storedRecentApps());
    }

    private static String storedRecentApps() throws SQLException {
        List<String> packages = new ArrayList<>();
        // Rows are ordered by mId ascending, and kept is most recent first, so the newest app has
        // the lowest id.
        for (RecentApp app : DatabaseHelper.getInstance().getRecentAppDao().queryBuilder()
                .orderBy("mId", true).query()) {
            packages.add(app.getPackageName());
        }
        // Returns the helper to OpenHelperManager once the rows are read.
        OpenHelperManager.releaseHelper();
        return packages.toString();
    }
}
