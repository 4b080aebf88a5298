/*
 * Told of a package's new state, with whether it is now installed.
 */
package com.drabeza.movilelauncher.interfaces;

public interface PackageStateListener {
    void onPackageStateChanged(String packageName, boolean installed);
}
