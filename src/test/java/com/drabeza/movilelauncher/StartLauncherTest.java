package com.drabeza.movilelauncher;

import android.os.Build;

import com.drabeza.movilelauncher.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartLauncherTest {

    @Test
    public void launcherStartsAndShowsDesktop() {
        LauncherHost.installApps();
        ActivityController<LauncherActivity> controller = LauncherHost.start();
        String screen = LauncherHost.describe(controller.get().getWindow().getDecorView());
        System.out.println(screen);
    }
}
