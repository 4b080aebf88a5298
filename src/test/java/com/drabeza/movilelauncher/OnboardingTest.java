/*
 * Robolectric tests of the first-run onboarding flow. Once the launcher has loaded, it starts
 * OnBoardingActivity with an ON_BOARDING_FRAGMENT_KEY extra. step() takes that start from the
 * launcher's shadow and builds the step from the same intent. After a step closes, pausing and
 * resuming the launcher and then settling is what makes it open the next one. The steps share the
 * DatabaseHelper and ShortcutRepository singletons, and the scenario is read from the "kiwi_sdk"
 * shared preferences, so every test installs apps and writes any scenario before starting the
 * launcher.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.activities.OnBoardingActivity;
import com.drabeza.movilelauncher.activities.ThemeStoreActivity;
import com.drabeza.movilelauncher.database.DatabaseHelper;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.themeboxapp.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * First run: after the first load the launcher opens each onboarding step the scenario switches on, once.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /** Opens the onboarding step the launcher started last, as Android would. */
    private static ActivityController<OnBoardingActivity> step(ActivityController<LauncherActivity> launcher,
                                                               String key) {
        // getNextStartedActivity removes and returns the oldest recorded start. A second call with
        // no new start returns null, and the getStringExtra on the next line then fails.
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(key, intent.getStringExtra("ON_BOARDING_FRAGMENT_KEY"));
        // setup runs create, start and resume, so the step's views exist before any button is
        // clicked.
        return Robolectric.buildActivity(OnBoardingActivity.class, intent).setup();
    }

    @Test
    public void welcomeThenOrganizedFoldersEachOnce() {
        LauncherHost.installApps();
        ActivityController<LauncherActivity> launcher = LauncherHost.start();
        OnBoardingActivity welcome = step(launcher, "FRAGMENT_WELCOME").get();
        welcome.findViewById(R.id.see_later_button).performClick();
        assertTrue(welcome.isFinishing());

        // The launcher decides on the next step only when it comes back to the front, so the
        // pause/resume pair stands in for the user returning from the closed step.
        launcher.pause().resume();
        LauncherHost.settle();
        OnBoardingActivity folders = step(launcher, "FRAGMENT_ORGANIZED_FOLDERS").get();
        // The wait layout is checked before settle runs the queued work. Only after that work runs
        // does the folder preview appear.
        assertEquals(View.VISIBLE, folders.findViewById(R.id.wait_moment_layout).getVisibility());
        LauncherHost.settle();
        String preview = LauncherHost.describe(folders.findViewById(R.id.its_all_here_layout));
        // The preview dump is the assertion message, so a failure shows what the preview held.
        assertTrue(preview, preview.contains("left_app_layout") && preview.contains("\"Entertainment\""));
        folders.findViewById(R.id.ok_lets_go_button).performClick();
        assertTrue(folders.isFinishing());

        launcher.pause().resume();
        LauncherHost.settle();
        // After both steps are dismissed, another return starts nothing, which shows that each
        // step opens once.
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
        // Tools has one installed app (Calculator), so only the other two folders are made, on page 2.
        assertTrue(LauncherHost.texts(launcher.get().findViewById(R.id.pager)).endsWith("Search Entertainment Social"));
    }

    @Test
    public void seeThemesOpensTheStoreAndTheDefaultLauncherStepOpensHomeSettings() {
        LauncherHost.installApps();
        ActivityController<OnBoardingActivity> welcome = step(LauncherHost.start(), "FRAGMENT_WELCOME");
        welcome.get().findViewById(R.id.see_themes_button).performClick();
        Intent store = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(ThemeStoreActivity.class.getName(), store.getComponent().getClassName());
        // The origin extra tells the store that it was opened from the welcome step.
        assertEquals("Welcome Screen", store.getStringExtra("com.drabeza.launcher.EXTRA_OPEN_ORIGIN"));
        // Coming back from the store is what closes the welcome step.
        welcome.pause().resume();
        assertTrue(welcome.get().isFinishing());

        // The step as routeToNextScreen opens it: LauncherActivity marks it viewed when it is created.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnBoardingActivity.class)
                .putExtra("ON_BOARDING_FRAGMENT_KEY", "FRAGMENT_SUGGEST_DEFAULT_LAUNCHER");
        // Built from a hand-made intent because here no launcher start carries this key.
        ActivityController<OnBoardingActivity> suggest = Robolectric.buildActivity(OnBoardingActivity.class, intent).setup();
        suggest.get().findViewById(R.id.ok_lets_go_button).performClick();
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(suggest.get()).getNextStartedActivity().getAction());
        suggest.pause().resume();
        assertTrue(suggest.get().isFinishing());
        // A fresh instance from the same intent checks the "see later" path apart from the "ok"
        // one.
        OnBoardingActivity later = Robolectric.buildActivity(OnBoardingActivity.class, intent).setup().get();
        later.findViewById(R.id.see_later_button).performClick();
        assertTrue(later.isFinishing());
    }

    @Test
    public void organizedFoldersMadeAfterTheWaitShowAndStayOnceWhenTheUserComesBack() {
        LauncherHost.installApps();
        LauncherHost.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnBoardingActivity.class)
                .putExtra("ON_BOARDING_FRAGMENT_KEY", "FRAGMENT_ORGANIZED_FOLDERS");
        // The database is busy, so the folders are made after the 2 s wait is over.
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        // An open transaction on the shared writable connection makes other writers wait until
        // endTransaction. idleFor then moves the main looper's clock 3 s, past the 2 s wait,
        // before the lock is released.
        database.beginTransaction();
        ActivityController<OnBoardingActivity> folders = Robolectric.buildActivity(OnBoardingActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        database.setTransactionSuccessful();
        database.endTransaction();
        LauncherHost.settle();
        assertEquals(View.VISIBLE, folders.get().findViewById(R.id.its_all_here_layout).getVisibility());
        // The page-2 shortcut count after the first creation, kept to compare with after the
        // return.
        int made = ShortcutRepository.getInstance().getShortcutsOnPage(2).size();

        // A full stop/restart cycle replays the user coming back. The unchanged count and the
        // single smart-folder child show the folders are not made a second time.
        folders.pause().stop().restart().start().resume();
        LauncherHost.settle();
        assertEquals(made, ShortcutRepository.getInstance().getShortcutsOnPage(2).size());
        assertEquals(1, ((ViewGroup) folders.get().findViewById(R.id.smart_folder_layout)).getChildCount());
    }

    @Test
    public void aStepTheScenarioSwitchesOffIsSkipped() {
        // commit writes synchronously, so the scenario is stored before the launcher reads it at
        // start.
        RuntimeEnvironment.getApplication().getSharedPreferences("kiwi_sdk", Context.MODE_PRIVATE).edit()
                .putString("scenario_json", "{\"show_onboading_step_welcome\": \"false\"}").commit();
        LauncherHost.installApps();
        // step asserts the key, so this passes only if the launcher's first start skips the
        // welcome step and goes straight to the folders step.
        step(LauncherHost.start(), "FRAGMENT_ORGANIZED_FOLDERS");
    }
}
