/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric (crash reporting setup, not served by any
 * registry): the kits need no setup, as Crashlytics writes straight to the device log.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
