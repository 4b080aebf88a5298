/*
 * Tests the memory cleaner opened from the desktop, with Device standing in for the
 * ActivityManager. Device keeps static fake processes, each mapped to the bytes it holds, plus a
 * free-memory total. After each change it publishes both to the shadow the activity reads.
 * killBackgroundProcesses waits killMillis, then removes every process of that package and adds
 * its bytes to the free total. setUp resets this static state before each test. tapMemoryCleaner
 * starts the launcher, taps the cell, builds the activity from the recorded intent and settles.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.movilelauncher.activities.MemoryCleanerActivity;
import com.themeboxapp.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The desktop's Memory cleaner shortcut: the running apps are counted, shown and killed, and the
 * memory they held is reported as freed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryCleanerTest.Device.class)
public class MemoryCleanerTest {

    /**
     * 1024 × 1024 bytes: sizes are given in MB and stored in bytes.
     */
    private static final long MB = 1048576L;

    /** The device's ActivityManager: a killed package's processes end and their memory comes free. */
    @Implements(ActivityManager.class)
    public static class Device extends ShadowActivityManager {
        /**
         * Static so the test and the shadow instance share it; it outlives a test, hence the clear
         * in setUp.
         */
        static final Map<ActivityManager.RunningAppProcessInfo, Long> RUNNING = new HashMap<>();
        /**
         * Starts at 500 MB and grows by each killed process's bytes, so the activity can measure
         * what a clean freed.
         */
        static long availMem;
        /** How long a kill takes. */
        static long killMillis;

        /**
         * Registers one process of one package, holding mb megabytes, and publishes the new state
         * at once.
         */
        static void run(String process, int pid, String pkg, long mb) {
            ActivityManager.RunningAppProcessInfo info =
                    new ActivityManager.RunningAppProcessInfo(process, pid, new String[] {pkg});
            RUNNING.put(info, mb * MB);
            update(null);
        }

        /**
         * update(null) only publishes. With a package, every process whose first package matches
         * goes: killing com.android.chrome removes pids 2001 and 2002, 180 MB.
         */
        static void update(String killed) {
            List<ActivityManager.RunningAppProcessInfo> left = new ArrayList<>();
            // Iterates a copy because the loop removes entries from RUNNING.
            for (ActivityManager.RunningAppProcessInfo info : new ArrayList<>(RUNNING.keySet())) {
                if (info.pkgList[0].equals(killed)) {
                    availMem += RUNNING.remove(info);
                } else {
                    left.add(info);
                }
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            memoryInfo.availMem = availMem;
            ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // These are what the activity then sees as running processes and free memory.
            shadowOf(am).setProcesses(left);
            shadowOf(am).setMemoryInfo(memoryInfo);
        }

        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            try {
                // The sleep runs on the thread that asks for the kill, letting a test make kills
                // slow.
                Thread.sleep(killMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The parent is called first, then update removes the processes and publishes.
            super.killBackgroundProcesses(packageName);
            update(packageName);
        }
    }

    @Before
    public void setUp() {
        LauncherHost.installApps();
        Device.RUNNING.clear();
        Device.availMem = 500 * MB;
        Device.killMillis = 0;
        // Publishes an empty process list so nothing from an earlier test shows.
        Device.update(null);
    }

    private static ActivityController<MemoryCleanerActivity> tapMemoryCleaner() {
        Activity launcher = LauncherHost.start().get();
        // The clickable cell is the parent of the "Memory cleaner" label.
        View cell = (View) AppDrawerTest.textView(launcher.findViewById(R.id.pager), "Memory cleaner").getParent();
        cell.performClick();
        // Robolectric only records the started intent; the test builds the activity from it
        // itself.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MemoryCleanerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MemoryCleanerActivity> cleaner =
                Robolectric.buildActivity(MemoryCleanerActivity.class, intent).setup();
        // Gives the counting, animations and kills time to finish before the test reads the
        // screen.
        LauncherHost.settle();
        return cleaner;
    }

    /** The falling icons that hold an app's icon (the result animation hides them all at the end). */
    private static int iconsShown(Activity activity) {
        ViewGroup icons = (ViewGroup) activity.findViewById(R.id.icons_container);
        int shown = 0;
        for (int i = 0; i < icons.getChildCount(); i++) {
            // A child counts only when its icon view holds a drawable.
            shown += ((ImageView) icons.getChildAt(i).findViewById(R.id.img_app_icon)).getDrawable() == null ? 0 : 1;
        }
        return shown;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cleanerCountsShowsAndKillsRunningAppsAndReportsFreedMemory() {
        Device.run(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(),
                RuntimeEnvironment.getApplication().getPackageName(), 80);
        Device.run("com.android.chrome", 2001, "com.android.chrome", 120);
        Device.run("com.android.chrome:sandboxed", 2002, "com.android.chrome", 60);
        Device.run("com.android.camera2", 2003, "com.android.camera2", 40);
        Device.run("com.android.systemui", 2004, "com.android.systemui", 30);

        MemoryCleanerActivity cleaner = tapMemoryCleaner().get();
        String screen = LauncherHost.describe(cleaner.getWindow().getDecorView());
        System.out.println(screen);

        assertEquals("2", text(cleaner, R.id.memory_cleaner_textview_number_apps_consuming));
        assertEquals(2, iconsShown(cleaner));
        // 120 + 60 + 40 + 30 = 250: every process except the launcher's own 80 MB, which is the
        // one left running.
        assertEquals("250 MB freed", text(cleaner, R.id.memory_cleaner_textview_number_freeing_up_space));
        assertEquals(1, Device.RUNNING.size());
        assertNull(((ImageView) cleaner.findViewById(R.id.memory_cleaner_imageview_banner)).getDrawable());
    }

    @Test
    public void withNoAppRunningNoneIsShownAndNothingFreed() {
        // No Device.run, so the process list is empty and the free memory stays at 500 MB.
        MemoryCleanerActivity cleaner = tapMemoryCleaner().get();

        assertEquals("0", text(cleaner, R.id.memory_cleaner_textview_number_apps_consuming));
        assertEquals(0, iconsShown(cleaner));
        assertEquals("0 MB freed", text(cleaner, R.id.memory_cleaner_textview_number_freeing_up_space));
    }

    @Test
    public void cleanReportedAfterTheResultIsNotPlayedAgainOnResume() {
        Device.run("com.android.chrome", 2001, "com.android.chrome", 120);
        // The icons fall, the result shows and the clean button appears before the kill is done.
        Device.killMillis = 2000;
        ActivityController<MemoryCleanerActivity> controller = tapMemoryCleaner();
        MemoryCleanerActivity cleaner = controller.get();
        ThemeStoreTest.waitFor("freed memory reported", () -> "120 MB freed".equals(
                text(cleaner, R.id.memory_cleaner_textview_number_freeing_up_space)));
        View result = cleaner.findViewById(R.id.memory_cleaner_animation_container);
        // Taken once the result has shown, so a replay of the shrink on resume would change it.
        int width = result.getLayoutParams().width;

        controller.pause().resume();
        LauncherHost.settle();
        assertEquals("not shrunk a second time", width, result.getLayoutParams().width);
    }
}
