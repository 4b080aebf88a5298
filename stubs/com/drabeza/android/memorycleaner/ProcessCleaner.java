/*
 * Replacement for the memory cleaner library's ProcessCleaner (com.drabeza.android.memorycleaner,
 * not served by any registry): lists the running app processes and kills them through
 * ActivityManager. The callers pass no Context, so the listing uses the application's.
 */
package com.drabeza.android.memorycleaner;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.drabeza.android.memorycleaner.models.AndroidAppProcess;
import com.drabeza.movilelauncher.AppApplication;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCleaner {

    /**
     * The running app processes, without this app's own process. Empty when the system gives none.
     */
    public static Iterable<AndroidAppProcess> getRunningProcesses() {
        List<AndroidAppProcess> processes = new ArrayList<AndroidAppProcess>();
        ActivityManager am = (ActivityManager) AppApplication.appContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        if (running == null) {
            return processes;
        }
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : running) {
            if (info.pid != myPid) {
                processes.add(new AndroidAppProcess(info));
            }
        }
        return processes;
    }

    public static void killProcess(AndroidAppProcess process, ActivityManager activityManager) {
        activityManager.killBackgroundProcesses(process.getPackageName());
    }
}
