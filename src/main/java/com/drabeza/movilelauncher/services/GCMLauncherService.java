/*
 * Push-message service that logs around the base intent handling and customizes each notification.
 * It sets the large and small icons and, when the push carries a JSON 'mov' extra, downloads the
 * image it names and switches to a big-picture style with that JSON's title and summary.
 */
package com.drabeza.movilelauncher.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.drabeza.kiwi.sdk.push.GCMIntentService;
import com.drabeza.movilelauncher.models.json.NotificationExtraParameters;
import com.drabeza.movilelauncher.util.Log2;
import com.themeboxapp.launcher.R;

import java.io.InputStream;
import java.net.URL;

public class GCMLauncherService extends GCMIntentService {

    @Override
    protected void onHandleIntent(Intent intent) {
        Log2.logDebug("NOTIFICATION", "onHandleIntent called!");
        super.onHandleIntent(intent);
    }

    @Override
    protected void customizeNotification(NotificationCompat.Builder builder, Context context, Intent pushIntent) {

        Log2.logDebug("NOTIFICATION", "customizeNotification called!");

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(bmp);

        builder.setSmallIcon(R.drawable.ic_notification);

        String movParam = pushIntent.getStringExtra("mov");

        if (movParam != null) {

            Gson gson = new Gson();
            // Gson returns null for an empty string, which the next check turns into the plain
            // icon-only notification.
            NotificationExtraParameters movExtraParam = gson.fromJson(movParam, NotificationExtraParameters.class);

            if (movExtraParam != null) {

                try {

                    // Blocking fetch on the calling thread; a null or malformed URL or a network
                    // error lands in the catch and leaves the default style.
                    InputStream in = (InputStream) new URL(movExtraParam.getBigImage()).getContent();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);

                    // decodeStream returns null for data that isn't an image, so the style is set
                    // only for a decoded bitmap.
                    if (bitmap != null) {
                        NotificationCompat.BigPictureStyle bPicStyle = new NotificationCompat.BigPictureStyle();
                        bPicStyle.setBigContentTitle(movExtraParam.getBigContentTitle());
                        bPicStyle.setSummaryText(movExtraParam.getSummaryText());
                        bPicStyle.bigPicture(bitmap);

                        builder.setStyle(bPicStyle);
                    }
                } catch (Exception e) {
                    Log2.logError("Could not get notification big image", e, false);
                }
            }
        }
    }
}
