/*
 * Shared helpers for the two last-read widgets: row cleanup, an on-screen instance check, the
 * last-read filter and sort, and delayed self-termination of the process. Shutdown is a single
 * main-thread handler message. Providers cancel it when a widget is enabled and re-arm it when one
 * is disabled. It ends the process only if, when delivered, no widget of either kind is placed.
 */
package com.cyvevo.reader.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;

public class Utils {

	/**
	 * Deletes every row stored under the provider's flattened component name, the key its
	 * fillAppWidget queries.
	 */
	static void removeDataCover(Context context, Class<? extends AppWidgetProvider> clazz) {
		ContentResolver cr = context.getContentResolver();
		ComponentName cn = new ComponentName(context, clazz);
		cr.delete(CoverProvider.DATA_URI, "component_name = ?",
				new String[] {cn.flattenToString()});
	}

	/**
	 * Message code for the shutdown; it only needs to be distinct on sHandler.
	 */
	private static final int MSG_KILL_PROCESS = 3000;

	// Kills the process once no widget of this app is left on the screen
	private static Handler sHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_KILL_PROCESS) {
				// Re-checked at delivery, because a widget may have been placed during the delay.
				if (!checkInstalledOnScreen(OneCoverLastReadProvider.class) &&
						!checkInstalledOnScreen(LastReadStackScrollableProvider.class)) {
					System.exit(0);
					Process.killProcess(Process.myPid());
				}
			}
		}
	};

	public static void stopAutoShutdownLightProcess() {
		sHandler.removeMessages(MSG_KILL_PROCESS);
	}

	/**
	 * Dropping any pending message first leaves at most one kill queued, 3000 ms after the latest
	 * call. Nothing is queued while a widget is placed.
	 */
	public static void startAutoShutdownLightProcess() {
		sHandler.removeMessages(MSG_KILL_PROCESS);
		if (!checkInstalledOnScreen(OneCoverLastReadProvider.class) &&
				!checkInstalledOnScreen(LastReadStackScrollableProvider.class)) {
			sHandler.sendEmptyMessageDelayed(MSG_KILL_PROCESS, 3000);
		}
	}

	/**
	 * True when the platform lists at least one instance id for the class; a null array counts as
	 * none.
	 */
	static boolean checkInstalledOnScreen(Class<?> cls) {
		AppWidgetManager appwm = AppWidgetManager.getInstance(GlobalUtils.getApplication());
		int[] ids = appwm.getAppWidgetIds(
				new ComponentName(GlobalUtils.getApplication(), cls));
		return ids != null && ids.length > 0;
	}

	/**
	 * A WAS_OPEND filter, sorted by TIME_OPENED descending.
	 */
	static SortFilterState getLastReadSortFilterState() {
		return new SortFilterState()
    		.add(new FilterSetting(FilterType.WAS_OPEND, FilterOp.MATCHES, ""))
    		.add(new SortingSetting(SortType.TIME_OPENED, SortDirection.DES))
    		;
	}
}
