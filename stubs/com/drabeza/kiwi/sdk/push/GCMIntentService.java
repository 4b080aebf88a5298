// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.push;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.drabeza.kiwi.sdk.push.model.PushExtraKeys;

/**
 * Shows a push message as a notification. The push intent carries the extras of
 * {@link PushExtraKeys}: its title and message become the notification's, and tapping it opens the
 * app's launch activity with all the push's extras. Subclasses change the notification in
 * {@link #customizeNotification} before it is posted.
 */
public class GCMIntentService extends IntentService {

	static final String CHANNEL_ID = "kiwi_push";

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String title = intent.getStringExtra(PushExtraKeys.TITLE.getKey());
		final String message = intent.getStringExtra(PushExtraKeys.MESSAGE.getKey());
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
			return;
		}
		final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(message)
				.setAutoCancel(true);
		final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			launch.putExtras(intent);
			final int flags = PendingIntent.FLAG_UPDATE_CURRENT
					| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
		}
		customizeNotification(builder, this, intent);
		manager.notify((int) (System.currentTimeMillis() & Integer.MAX_VALUE), builder.build());
	}

	/**
	 * Called with the notification's builder before it is posted. Does nothing here.
	 */
	protected void customizeNotification(NotificationCompat.Builder builder, Context context, Intent pushIntent) {
	}
}
