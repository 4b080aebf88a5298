package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.activities.PreferencesActivity;
import com.drabeza.movilelauncher.activities.ThemeStoreActivity;
import com.themeboxapp.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Preferences, opened from its desktop shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** Clicks the desktop shortcut labelled so and starts the activity of class cls it opens. */
    static <T extends Activity> T openFromDesktop(Activity launcher, String label, Class<T> cls) {
        View view = find(launcher.findViewById(R.id.pager), label);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        T activity = Robolectric.buildActivity(cls, started(launcher, cls)).setup().get();
        LauncherHost.settle();
        return activity;
    }

    /** The next activity intent the app started for class cls, those before it skipped. */
    static Intent started(Activity from, Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("no start of " + cls.getSimpleName(), intent);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsThemeOpensStoreAndInvites() {
        LauncherHost.installApps();
        LauncherActivity launcher = LauncherHost.start().get();
        PreferencesActivity preferences = openFromDesktop(launcher, "Preferences", PreferencesActivity.class);
        System.out.println(LauncherHost.describe(preferences.getWindow().getDecorView()));

        preferences.findViewById(R.id.preferences_layout_active_theme).performClick();
        Intent store = started(preferences, ThemeStoreActivity.class);
        assertEquals("Preferences", store.getStringExtra("com.drabeza.launcher.EXTRA_OPEN_ORIGIN"));

        preferences.findViewById(R.id.preferences_text_view_invite_friends).performClick();
        Intent chooser = shadowOf(preferences).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(preferences.getPackageName()));
    }
}
