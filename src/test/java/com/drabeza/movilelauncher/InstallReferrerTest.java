package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.activities.ThemeStoreActivity;
import com.drabeza.movilelauncher.loader.LauncherStartupState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Install referrer: the theme a campaign names (utm_content) is kept pending and the theme store opens for it.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    @Test
    public void campaignThemeIsKeptPendingAndTheStoreOpensForIt() {
        // The store app sends the referrer URL-encoded.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dads%26utm_content%3Dtheme-42"));
        LauncherHost.installApps();
        LauncherActivity launcher = LauncherHost.start().get();

        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ThemeStoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("theme-42", LauncherStartupState.getInstance().getPendingTheme());
    }
}
