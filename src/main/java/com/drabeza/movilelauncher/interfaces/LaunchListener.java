/*
 * Starts the app that a LaunchInfo names, using the given context.
 */
package com.drabeza.movilelauncher.interfaces;

import android.content.Context;

import com.drabeza.movilelauncher.models.LaunchInfo;

public interface LaunchListener {
    void launch(LaunchInfo launchInfo, Context context);
}
