/*
 * Stand-in for the Facebook SDK entry point (com.facebook.FacebookSdk, analytics and ads, not
 * served by any registry): there is no Facebook service to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
