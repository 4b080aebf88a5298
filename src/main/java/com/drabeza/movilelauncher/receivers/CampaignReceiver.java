/*
 * Handles the install-referrer broadcast: it passes every received intent to the analytics
 * library's referral receiver, then for the install-referrer action pulls utm_content out of the
 * referrer and stores it as the theme pending for launcher startup.
 */
package com.drabeza.movilelauncher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.localytics.android.ReferralReceiver;
import com.drabeza.movilelauncher.loader.LauncherStartupState;
import com.drabeza.movilelauncher.util.Log2;

import java.net.URLDecoder;

public class CampaignReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Forwarded before the action check, so the library sees every intent this receiver gets.
        new ReferralReceiver().onReceive(context, intent);
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            if (intent.hasExtra("referrer")) {
                String referrer = intent.getStringExtra("referrer");
                if (!TextUtils.isEmpty(referrer)) {
                    try {
                        // Decoded first so encoded separators such as %26 and %3D become real &
                        // and = before parsing.
                        referrer = URLDecoder.decode(referrer, "UTF-8");

                        Log2.logDebug("Campaign referrer is: " + referrer);
                        // The referrer is a bare query string, so a scheme and '?' are prefixed to
                        // let Uri parse it; e.g. utm_source=x&utm_content=dark yields dark, and a
                        // referrer without utm_content yields null.
                        String utmContent = Uri.parse("drabeza://theme?" + referrer).getQueryParameter("utm_content");

                        LauncherStartupState.getInstance().setPendingTheme(utmContent);
                    } catch (Exception e) {
                        Log2.logError("Unable to get campaign referrer: " + e.getLocalizedMessage());
                    }
                }
            }
        }
    }
}
