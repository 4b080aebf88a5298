/*
 * Robolectric tests of the Preferences screen, reached the way a user does: by clicking its
 * desktop shortcut and starting the activity from the intent the launcher sent. started() drains
 * the recorded starts until one targets the wanted class, and the other tests reuse it and
 * openFromDesktop. The tests cover the applied-theme label, the store and invite intents, and the
 * parallax switch, whose effect shows only when the launcher resumes. They also cover the restart
 * and exit dialogs. For the exit dialog, a temporary SecurityManager turns System.exit into an
 * exception so the JVM keeps running.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.activities.PreferencesActivity;
import com.drabeza.movilelauncher.activities.ThemeStoreActivity;
import com.drabeza.movilelauncher.drag.ScrollDispatcher;
import com.themeboxapp.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

import java.security.Permission;

/**
 * Preferences, opened from its desktop shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** Clicks the desktop shortcut labelled so and starts the activity of class cls it opens. */
    static <T extends Activity> T openFromDesktop(Activity launcher, String label, Class<T> cls) {
        // The label's TextView often carries no click listener itself, so the loop climbs the
        // parent chain to the view that handles the tap.
        View view = AppDrawerTest.textView(launcher.findViewById(R.id.pager), label);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The activity is built from the launcher's own intent, so it gets the same extras a real
        // start would.
        T activity = Robolectric.buildActivity(cls, started(launcher, cls)).setup().get();
        LauncherHost.settle();
        return activity;
    }

    /** The next activity intent the app started for class cls, those before it skipped. */
    static Intent started(Activity from, Class<?> cls) {
        Intent intent;
        // Starts for other classes are skipped. If the queue runs dry first, the assertion fails
        // with the class that was expected.
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("no start of " + cls.getSimpleName(), intent);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    @Test
    public void showsThemeOpensStoreAndInvites() {
        LauncherHost.installApps();
        LauncherActivity launcher = LauncherHost.start().get();
        PreferencesActivity preferences = openFromDesktop(launcher, "Preferences", PreferencesActivity.class);
        assertEquals("Blue Sky", ((TextView) preferences.findViewById(R.id.preferences_text_view_theme_applied))
                .getText().toString());

        preferences.findViewById(R.id.preferences_layout_active_theme).performClick();
        Intent store = started(preferences, ThemeStoreActivity.class);
        assertEquals("Preferences", store.getStringExtra("com.drabeza.launcher.EXTRA_OPEN_ORIGIN"));

        preferences.findViewById(R.id.preferences_text_view_invite_friends).performClick();
        Intent chooser = shadowOf(preferences).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT. The share text must carry the
        // app's package name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(preferences.getPackageName()));
    }

    @Test
    public void parallaxSwitchTurnsTiltOffAndOn() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without a registered accelerometer, no listener could be attached, and the first
        // hasListener check would fail for the wrong reason.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The listener comes from the ScrollDispatcher singleton, so hasListener compares against
        // the very object the launcher registers.
        SensorEventListener tilt = ScrollDispatcher.getInstance().getTiltSensorListener();
        LauncherHost.installApps();
        ActivityController<LauncherActivity> launcher = LauncherHost.start();
        assertTrue(shadowOf(sensors).hasListener(tilt));

        PreferencesActivity preferences = openFromDesktop(launcher.get(), "Preferences", PreferencesActivity.class);
        TextView label = preferences.findViewById(R.id.preferences_text_view_turn_on_off_parallax_effect);
        // The launcher is paused while Preferences is in front, as on a device. Its resume is
        // where the new parallax setting takes effect.
        launcher.pause();
        preferences.findViewById(R.id.preferences_layout_parallax_effect).performClick();
        // Once the effect is off, the label offers to turn it back on.
        assertEquals(preferences.getString(R.string.preferences_parallax_turn_on_label), label.getText().toString());
        launcher.resume();
        LauncherHost.settle();
        assertFalse(shadowOf(sensors).hasListener(tilt));

        launcher.pause();
        preferences.findViewById(R.id.preferences_layout_parallax_effect).performClick();
        assertEquals(preferences.getString(R.string.preferences_parallax_turn_off_label), label.getText().toString());
        launcher.resume();
        LauncherHost.settle();
        assertTrue(shadowOf(sensors).hasListener(tilt));
    }

    /** Answers the dialog on screen: its positive button when yes, else its negative one. */
    private static void answer(String title, boolean yes) {
        // getLatestDialog returns the dialog shown most recently. The title check on the next line
        // makes sure it is the expected one before a button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDrawerTest.textView(dialog.getWindow().getDecorView(), title) != null);
        dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        LauncherHost.settle();
    }

    @Test
    public void restartEndsTheProcessAndExitLeavesTheLauncher() {
        LauncherHost.installApps();
        ActivityController<LauncherActivity> launcher = LauncherHost.start();
        PreferencesActivity preferences = openFromDesktop(launcher.get(), "Preferences", PreferencesActivity.class);
        preferences.findViewById(R.id.preferences_text_view_restart_launcher).performClick();
        answer("Restart launcher", false);
        // The negative answer leaves Preferences open.
        assertFalse(preferences.isFinishing());
        preferences.findViewById(R.id.preferences_text_view_restart_launcher).performClick();
        answer("Restart launcher", true);
        assertTrue(preferences.isFinishing());
        // Restart hands a LauncherActivity intent back. Delivering it through newIntent is what
        // ends the process, and ShadowProcess records that.
        launcher.newIntent(started(preferences, LauncherActivity.class));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        preferences = openFromDesktop(launcher.get(), "Preferences", PreferencesActivity.class);
        preferences.findViewById(R.id.preferences_text_view_exit_launcher).performClick();
        answer("Exit launcher", true);
        Intent exit = started(preferences, LauncherActivity.class);
        // The launcher ends its process with System.exit, which this JVM refuses while watching.
        SecurityManager before = System.getSecurityManager();
        // An empty checkPermission lets every other check through, including the restore of the
        // old manager in finally. Only checkExit refuses.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            launcher.newIntent(exit);
            // The exit runs from work posted to the main looper, so the looper is idled to reach
            // it.
            shadowOf(Looper.getMainLooper()).idle();
            fail("the process goes on");
        } catch (SecurityException e) {
            // The exception message carries the exit status, and the expected status is 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally, so later tests run without the exit guard.
            System.setSecurityManager(before);
        }
        assertTrue(launcher.get().isFinishing());
        Intent home;
        // Earlier starts are skipped until the launcher's hand-off to a home-category activity
        // shows up.
        do {
            home = shadowOf(launcher.get()).getNextStartedActivity();
        } while (!home.hasCategory(Intent.CATEGORY_HOME));
    }
}
