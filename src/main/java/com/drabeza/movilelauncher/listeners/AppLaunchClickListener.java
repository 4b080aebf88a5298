package com.drabeza.movilelauncher.listeners;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.interfaces.LaunchListener;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.LaunchInfo;
import com.drabeza.movilelauncher.util.Log2;

/**
 * Starts the app named by the LaunchInfo tag of the clicked view, and records it as a recent app
 * once it has started.
 */
public class AppLaunchClickListener implements View.OnClickListener, LaunchListener {

    /**
     * A view whose tag is not a LaunchInfo launches nothing.
     */
    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof LaunchInfo) {
            launch((LaunchInfo) tag, view.getContext());
        }
    }

    @Override
    public void launch(LaunchInfo launchInfo, Context context) {
        if (launchInfo == null || launchInfo.getPackageName() == null
                || launchInfo.getActivityName() == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(launchInfo.getPackageName(), launchInfo.getActivityName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log2.logError("Unable to launch " + launchInfo.getPackageName(), e);
            return;
        }

        // Only an app the launcher knows is recorded; an unknown one is not added.
        App app = AppApplication.getAppListManager().findApp(launchInfo.getPackageName(),
                launchInfo.getActivityName());
        AppApplication.getAppListManager().addRecentApp(app);
    }
}
