package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.activities.OnBoardingActivity;
import com.themeboxapp.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: LauncherActivity opens from a HOME intent on a fresh install. Run alone, it prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncherTest {

    @Test
    public void firstStartShowsDesktopDockAndWallpaperThenOnboarding() {
        LauncherHost.installApps();
        LauncherActivity activity = LauncherHost.start().get();
        String screen = LauncherHost.describe(activity.getWindow().getDecorView());
        System.out.println(screen);

        String page1 = LauncherHost.describe(activity.findViewById(R.id.pager));
        for (String text : new String[] {"Themes", "Preferences", "Help", "Memory cleaner", "Search"}) {
            assertTrue(text + " on page 1:\n" + page1, page1.contains('"' + text + '"'));
        }
        assertEquals("Phone Messages Browser Camera",
                LauncherHost.describe(activity.findViewById(R.id.dock)).replaceAll("(?s)[^\"]*\"([^\"]*)\"[^\"]*", "$1 ").trim());
        assertNotNull(activity.findViewById(R.id.app_drawer));
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.background_view)).getChildCount() - 1);
        assertEquals("loading screen closed", 0,
                ((ViewGroup) activity.findViewById(R.id.theme_loading_layout)).getChildCount());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("FRAGMENT_WELCOME", next.getStringExtra("ON_BOARDING_FRAGMENT_KEY"));
    }

    @Test
    public void startAfterAnUpdateFromDatabaseVersionEightKeepsTheDesktop() {
        LauncherHost.installApps();
        LauncherHost.start().pause().stop().destroy();
        LauncherHost.endProcess();
        // The database as version 8 left it: none of the tables later versions add.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("drabeza_launcher.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String table : new String[] {"WidgetShortcut", "Theme", "ActionWidgetShortcut", "CustomWidgetShortcut"}) {
            database.execSQL("DROP TABLE " + table);
        }
        database.setVersion(8);
        database.close();
        LauncherHost.newProcess();

        LauncherActivity activity = LauncherHost.start().get();
        assertTrue(LauncherHost.texts(activity.findViewById(R.id.pager)).contains("Themes Preferences Help Memory cleaner"));
    }
}
