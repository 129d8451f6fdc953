/*
 * Replacement of support-v4's android.support.v4.app.NotificationCompat. The app builds its
 * notifications with a channel id (Builder(Context, String)), which only later support libraries
 * have, and those are not on Maven Central; the build leaves support-v4 23's class out. This one
 * builds on the platform's Notification.Builder, with the channel from API 26 on, and has the
 * builder members the app calls.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder builder;

		@SuppressWarnings("deprecation")
		public Builder(Context context, String channelId) {
			if (Build.VERSION.SDK_INT >= 26 && channelId != null)
				builder = new Notification.Builder(context, channelId);
			else
				builder = new Notification.Builder(context);
		}

		public Builder(Context context) {
			this(context, null);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setProgress(int max, int progress, boolean indeterminate) {
			builder.setProgress(max, progress, indeterminate);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
			builder.addAction(icon, title, intent);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
