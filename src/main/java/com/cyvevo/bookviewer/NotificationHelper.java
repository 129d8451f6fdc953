/*
 * Creates one low-importance notification channel with lights and vibration off, registers it with
 * the system and caches it, so later calls return the same object. Before Android O nothing is
 * created and null is returned.
 */
package com.cyvevo.bookviewer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.cyvevo.books.GlobalUtils;

public class NotificationHelper {

	private NotificationHelper() {}

	public static final String CHANNEL_ID = "pbplay";

	public static NotificationChannel createNotificationChannel() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && channel==null) {
			channel = new NotificationChannel(CHANNEL_ID, "PocketBook", NotificationManager.IMPORTANCE_LOW);
			channel.enableLights(false);
			channel.enableVibration(false);
			NotificationManager notificationManager = GlobalUtils.getApplication().getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
		return channel;
	}

	private static NotificationChannel channel;
}
