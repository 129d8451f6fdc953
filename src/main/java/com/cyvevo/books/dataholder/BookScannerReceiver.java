/*
 * Passes each received broadcast on to ReaderDataService as a service start. A broadcast wrapped
 * in INTENT_WRAPPER is first replaced by the intent it carries. If the app failed to initialize,
 * the process exits instead.
 */
package com.cyvevo.books.dataholder;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

/**
 * Forwards received scan intents to {@link ReaderDataService}, unwrapping
 * intents that arrive wrapped in {@link #INTENT_WRAPPER}.
 */
@TargetApi(9)
public class BookScannerReceiver extends BroadcastReceiver {

	public static final String INTENT_WRAPPER = "fr.tea.ebookreader.decitre.intent.action.SCAN_INTENT";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (INTENT_WRAPPER.equals(intent.getAction())) {
				// From here on, action and data come from the inner intent; if the extra is
				// absent, intent becomes null and the exception that follows is caught below.
				intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			}

			if (Log.V) Log.v(BookScannerService.TAG, "<onReceive> intent=%s", intent);
			if (GlobalUtils.getInitializationError() != null) {
				Log.e(BookScannerService.TAG, "<onReceive> ignoring intent since we have initialization error");
				// The process ends instead of starting the service in a half-initialized state.
				System.exit(-1);
			} else {
				String action = intent.getAction();
				// Only the action and data are copied into an explicit intent for
				// ReaderDataService; extras and flags of the incoming intent are not passed on.
				Intent wrapper = new Intent(action, intent.getData(), context, ReaderDataService.class);
				context.startService(wrapper);
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so onReceive always returns normally.
			Log.e("BookScannerReceiver", e, "BookScannerReceiver exception");
		}
	}
}
