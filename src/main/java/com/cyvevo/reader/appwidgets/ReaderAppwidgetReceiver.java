/*
 * Forwards each broadcast it receives to whichever of the two last-read widget providers has
 * instances on screen. The forward keeps the original action and arrives through a one-shot alarm
 * about three seconds later, not inside this call.
 */
package com.cyvevo.reader.appwidgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ReaderAppwidgetReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Utils.checkInstalledOnScreen(OneCoverLastReadProvider.class)) {
			sendActionInAppw(context, intent.getAction(),
					new ComponentName(context, OneCoverLastReadProvider.class));
		}
		if (Utils.checkInstalledOnScreen(LastReadStackScrollableProvider.class)) {
			sendActionInAppw(context, intent.getAction(),
					new ComponentName(context, LastReadStackScrollableProvider.class));
		}
	}

	/**
	 * Schedules an explicit broadcast 3000 ms ahead with RTC_WAKEUP. A repeat before it fires
	 * builds an equal intent, so the alarm is replaced and moved later.
	 */
	private void sendActionInAppw(Context context, String action, ComponentName componentName) {

		AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final long currentTimeMillis = System.currentTimeMillis();
		Intent i = new Intent(action);
		i.setComponent(componentName);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
		m.set(AlarmManager.RTC_WAKEUP, currentTimeMillis + 3000, pi);
	}
}
