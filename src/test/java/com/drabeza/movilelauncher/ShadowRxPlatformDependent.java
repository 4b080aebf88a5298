package com.drabeza.movilelauncher;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava 1.0 (under the Contentful client) asks the system class loader for android.os.Build to
 * learn whether it runs on Android. Under Robolectric that loader holds android-all outside the
 * sandbox, whose Build cannot start there, and the error breaks every RxJava merge. This answers
 * with the sandbox's Build, as a device would.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowRxPlatformDependent {

    @Implementation
    protected static int resolveAndroidApiVersion() {
        return Build.VERSION.SDK_INT;
    }
}
