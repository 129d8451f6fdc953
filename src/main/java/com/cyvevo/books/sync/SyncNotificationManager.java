/*
 * Shows and clears one sync status notification, always under the same tag and id, so each call
 * replaces the previous one. On Android O and later a low-importance channel is created the first
 * time forceNotify runs in the process. After cancel, notify does nothing until forceNotify is
 * called again, which resets the flag.
 */
package com.cyvevo.books.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class SyncNotificationManager {

    private SyncNotificationManager() {
    }

    private static final String TAG = "SyncNotificationManager";
    private static final int NOTIFICATION_ID = 985679105;
    private static final String CHANNEL_ID = "pbsync";
    /**
     * Created once per process and reused, so createNotificationChannel runs only on the first
     * notification.
     */
    private static NotificationChannel channel;
    /**
     * Set by cancel and cleared by forceNotify. notify checks it to suppress updates after the
     * user-facing notification has been dismissed.
     */
    private static boolean sWasCanceled;

    public static void notify(Context context, int smallIconId, CharSequence title, CharSequence message, boolean cancelable) {

        if (!sWasCanceled)
            forceNotify(context, smallIconId, title, message, cancelable);
    }

    public static void forceNotify(Context context, int smallIconId, CharSequence title, CharSequence message, boolean cancelable) {
        sWasCanceled = false;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel == null) {
            channel = new NotificationChannel(CHANNEL_ID,
                    "Reader Sync", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        // Passing cancelable as the indeterminate flag with a max of 0 shows a spinning bar when
        // true and no bar when false. Tapping fires a broadcast of an empty Intent and dismisses
        // the notification.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent(), 0))
                .setProgress(0, 0, cancelable)
                .setAutoCancel(true)
                .build();
        manager.notify(TAG, NOTIFICATION_ID, notification);
    }

    public static void cancel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(TAG, NOTIFICATION_ID);
        sWasCanceled = true;
    }
}
