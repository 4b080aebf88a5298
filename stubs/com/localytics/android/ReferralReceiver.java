/*
 * Stand-in for Localytics' com.localytics.android.ReferralReceiver (install referrer attribution,
 * not served by any registry): the referrer is not sent anywhere.
 */
package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
