/*
 * Replacement for the memory cleaner library's AndroidAppProcess (com.drabeza.android.memorycleaner,
 * not served by any registry): one running app process, as ActivityManager reports it.
 */
package com.drabeza.android.memorycleaner.models;

import android.app.ActivityManager;

public class AndroidAppProcess {

    public final String name;
    public final int pid;
    private final String packageName;

    public AndroidAppProcess(ActivityManager.RunningAppProcessInfo info) {
        this.name = info.processName;
        this.pid = info.pid;
        // The first package loaded in the process; else the process name without its ":suffix".
        if (info.pkgList != null && info.pkgList.length > 0) {
            this.packageName = info.pkgList[0];
        } else {
            this.packageName = name.split(":")[0];
        }
    }

    public String getPackageName() {
        return packageName;
    }
}
