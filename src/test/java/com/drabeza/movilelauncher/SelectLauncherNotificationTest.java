/*
 * A Robolectric test that the launcher posts notification 100 only when the home key is pressed
 * and the launcher then pauses. Sending that notification's content intent starts the
 * home-settings screen.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.drabeza.movilelauncher.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The "select launcher" notification: the home key, then the launcher pausing, posts it; its tap opens
 * the home settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectLauncherNotificationTest {

    @Test
    public void homeKeyThenPausePostsNotificationWhoseTapOpensHomeSettings() throws Exception {
        LauncherHost.installApps();
        ActivityController<LauncherActivity> launcher = LauncherHost.start();
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        launcher.pause();
        LauncherHost.settle();
        // A pause without a home key first posts nothing.
        assertNull("a pause alone posts nothing", notifications.getNotification(100));

        launcher.resume();
        // This broadcast with reason "homekey" is what the system sends when the home key is
        // pressed.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        launcher.pause();
        LauncherHost.settle();
        Notification notification = notifications.getNotification(100);
        // The pending intent is fired, and its activity start is recorded on the application's
        // shadow.
        notification.contentIntent.send();
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getAction());
    }
}
