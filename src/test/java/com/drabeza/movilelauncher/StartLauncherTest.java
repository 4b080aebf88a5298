/*
 * Robolectric checks of how the launcher looks after its first start and after later restarts.
 * Each test calls LauncherHost.installApps before starting LauncherActivity, so the desktop and
 * dock have apps to show. The resulting views are read back as text through LauncherHost.describe
 * and texts. Other tests pause and resume the launcher, detach and reattach the desktop fragment
 * while rewriting the theme's wallpaper.json, or end the process and shrink the stored database
 * before starting again.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.activities.OnBoardingActivity;
import com.drabeza.movilelauncher.loader.ThemeManager;
import com.themeboxapp.launcher.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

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
            // describe puts each shown text in double quotes, so matching with the quotes keeps a
            // label such as "Help" from passing inside a longer text.
            assertTrue(text + " on page 1:\n" + page1, page1.contains('"' + text + '"'));
        }
        assertEquals("Phone Messages Browser Camera",
                LauncherHost.texts(activity.findViewById(R.id.dock)));
        assertNotNull(activity.findViewById(R.id.app_drawer));
        // All but one child of background_view count as wallpaper layers, and the default
        // wallpaper is expected to give two of them.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.background_view)).getChildCount() - 1);
        // An empty theme_loading_layout means the first-open loading screen has been taken down.
        assertEquals("loading screen closed", 0,
                ((ViewGroup) activity.findViewById(R.id.theme_loading_layout)).getChildCount());

        // getNextStartedActivity hands back the intent the launcher queued, and a first start is
        // expected to ask for onboarding at its welcome fragment.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("FRAGMENT_WELCOME", next.getStringExtra("ON_BOARDING_FRAGMENT_KEY"));
    }

    /** The user leaves while the first open's loading screen waits to go, and comes back. */
    @Test
    public void loadingScreenLeftOnFirstOpenGoesOnReturn() throws InterruptedException {
        LauncherHost.installApps();
        ActivityController<LauncherActivity> launcher = LauncherHost.open();
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("ApplicationPreference", Context.MODE_PRIVATE);
        // FIRST_OPEN_KEY reads true until the launcher stores false. Each round moves the main
        // looper clock 100 ms and sleeps 10 ms so background threads can progress, for at most 200
        // rounds, which is 20 s of looper time.
        for (int step = 0; step < 200 && preferences.getBoolean("FIRST_OPEN_KEY", true); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Pausing right after the flag flips leaves the screen's removal to happen while the
        // activity is away; the settle on each side lets that posted work run.
        launcher.pause();
        LauncherHost.settle();
        launcher.resume();
        LauncherHost.settle();
        assertEquals(0, ((ViewGroup) launcher.get().findViewById(R.id.theme_loading_layout)).getChildCount());
    }

    /**
     * The desktop's view is made again while the fragment stays; the wallpaper loads again, now
     * without a background.
     */
    @Test
    public void desktopViewMadeAgainAndWallpaperLoadedAgainShowAsBefore() throws Exception {
        LauncherHost.installApps();
        LauncherActivity activity = LauncherHost.start().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment desktop = fragments.findFragmentByTag("desktop_fragment_tag");
        // commitNow runs the detach and the attach at once, so the fragment instance stays while
        // its view is destroyed and built again.
        fragments.beginTransaction().detach(desktop).commitNow();
        fragments.beginTransaction().attach(desktop).commitNow();
        File file = new File(ThemeManager.getInstance().getThemeDirPath(activity), "wallpaper.json");
        JSONObject wallpaper = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        wallpaper.remove("background");
        Files.write(file.toPath(), wallpaper.toString().getBytes("UTF-8"));
        // The loader the wallpaper fragment holds under id 3 is told its content changed, so it
        // reads the edited file again.
        fragments.findFragmentByTag("wallpaper_fragment_tag").getLoaderManager().getLoader(3).onContentChanged();
        LauncherHost.settle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.background_view)).getChildCount() - 1);
    }

    @Test
    public void startAfterAnUpdateFromDatabaseVersionEightKeepsTheDesktop() {
        LauncherHost.installApps();
        // The launcher is taken through destroy before endProcess so nothing still holds the
        // database while it is altered.
        LauncherHost.start().pause().stop().destroy();
        LauncherHost.endProcess();
        // The database as version 8 left it: none of the tables later versions add.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("drabeza_launcher.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String table : new String[] {"WidgetShortcut", "Theme", "ActionWidgetShortcut", "CustomWidgetShortcut"}) {
            database.execSQL("DROP TABLE " + table);
        }
        // With the version set back to 8, the next open has to run the upgrade steps that add the
        // dropped tables again.
        database.setVersion(8);
        database.close();
        // newProcess drops the static singletons, so the next start opens the altered database
        // instead of reusing the helper from before.
        LauncherHost.newProcess();

        LauncherActivity activity = LauncherHost.start().get();
        // The shortcuts on the desktop must survive the upgrade.
        assertTrue(LauncherHost.texts(activity.findViewById(R.id.pager)).contains("Themes Preferences Help Memory cleaner"));
    }
}
