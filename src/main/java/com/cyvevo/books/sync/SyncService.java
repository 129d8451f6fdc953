/*
 * Runs one sync per queued intent on an IntentService worker thread and holds the static schedule
 * that SyncReceiver reads and updates. onCreate stops the service when no account is linked;
 * otherwise it clears any deferred sync and keeps a snapshot of the next auto time. onHandleIntent
 * can push a stop-time sync back while an activity is present; otherwise it sets the running flag
 * and runs SyncTask between prepareSync and finishSync, then broadcasts the result. onDestroy
 * plans a 2 h poll when nothing was rescheduled during the run.
 */
package com.cyvevo.books.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.NativeServiceException;
import com.cyvevo.books.R;

public class SyncService extends IntentService {
	
	public static final String TAG = "sync";

	/**
	 * Times are milliseconds since the epoch, and 0 means no sync yet; SyncReceiver treats that as
	 * "sync soon".
	 */
	static long lastSyncTime = 0;
	static long nextAutoSyncTime = 0;
	/**
	 * Together with saveSyncReason, this holds the schedule from before a READER_STOP, for
	 * restoring it.
	 */
	static long saveAutoSyncTime = 0;
	
	private static final long SYNC_DELAY_DEFAULT = 2l * 60 * 60 * 1000; // in millisecs
	
	static int nextSyncReason = 0;
	static int saveSyncReason = 0;
	/**
	 * True only while onHandleIntent runs a sync; SyncReceiver uses it to skip new starts.
	 */
	static boolean isSyncingNow = false;

	public SyncService() {
		super(SyncService.class.getCanonicalName());
	}

    /**
     * Runs on the main looper and is handed to prepareSync and finishSync; any message it receives
     * calls SyncManager.abort.
     */
    private static Handler mAbortHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				SyncManager.getInstance().abort(this);
			} catch (Exception ex) {
				Log.e(TAG, ex, "Error: "+ ex.getMessage());
			}
		}
    };
	    
	/**
	 * The next auto time seen at onCreate; onDestroy compares against it to tell whether anything
	 * rescheduled.
	 */
	private long mOldAutoSyncTime;
	/**
	 * Set when no account is linked, so any intent still delivered is ignored.
	 */
	private boolean mStop;
	
	/**
	 * The NET extra tells the task whether a network sync is allowed; a failure to start the
	 * service is only logged.
	 */
	static void start(Context context, int reason, boolean sync_enabled) {
		try {
			Intent intent = new Intent(context, SyncService.class);
			intent.putExtra("fr.tea.ebookreader.decitre.intent.extra.INFO", reason);
			intent.putExtra("fr.tea.ebookreader.decitre.intent.extra.NET", sync_enabled);
			context.startService(intent);
		} catch (Exception ex) {
			Log.e(TAG, ex, "Can't start sync service");
		}
	}
	
	public void onCreate() {
		super.onCreate();
		if (GlobalUtils.getInitializationError() != null) {
			Log.e(TAG, "initialization error, ignoring service creation");
			return;
		}

		if (Log.I) Log.i(TAG, "Syncronization: SyncService.onCreate()...");
		if (!SyncManager.getInstance().isLinked()) {
			mStop = true;
			stopSelf();
		} else {
			SyncReceiver.sync_handler.clearAll();
			mOldAutoSyncTime = nextAutoSyncTime;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// on initialization error stop the process to fully shutdown;
		// it's better in this case to cleanup threads left after native code crash
		if (GlobalUtils.getInitializationError() != null) {
			Log.e(TAG, "initialization error, ignoring intent="+intent);
			// exit the process immediately!
			System.exit(-1);
			return;
		}
		if (mStop) {
			return;
		}
		
		// A stop sync waits while an activity is still present: the saved schedule is restored and
		// capped at now+5 min. Example: saved now+2 h is capped and re-posted 300,000 ms later.
		// Within 500 ms, the sync runs now.
		if (nextSyncReason == SyncManager.REQUEST_READER_STOP) {
			if (Log.I) Log.i(TAG, "Syncronization: running for stop");
			if (SyncManager.hasAnyActivity(this)) {
				if (Log.I) Log.i(TAG, "Syncronization: ignore sync for stop, since we are still running...");
				nextAutoSyncTime = saveAutoSyncTime;
				nextSyncReason = saveSyncReason;
				long curTime = System.currentTimeMillis();
				if (nextAutoSyncTime > curTime + SyncReceiver.SYNC_DELAY_5_MIN)
					nextAutoSyncTime = curTime + SyncReceiver.SYNC_DELAY_5_MIN;
				if (nextAutoSyncTime > curTime + 500) {
					if (Log.I) Log.i(TAG, "Syncronization: will sync at %tT", nextAutoSyncTime);
					SyncReceiver.sync_handler.syncDelayed(nextAutoSyncTime - curTime);
					return;
				}
				if (Log.I) Log.i(TAG, "Syncronization: start service now");
				nextAutoSyncTime = curTime;
			}
		}
		
		isSyncingNow = true;
		if (Log.I) Log.i(TAG, "Syncronization: starting...");
		// Only a manual run (REQUEST_MANUAL) reports the -77 lock message.
		boolean is_manual = SyncManager.REQUEST_MANUAL == intent.getIntExtra("fr.tea.ebookreader.decitre.intent.extra.INFO", 0);
		boolean sync_enable = intent.getBooleanExtra("fr.tea.ebookreader.decitre.intent.extra.NET", false);
		String err_msg = null;
		try {
			SyncManager.sendSyncRunningBroadcast(this, SyncManager.SYNC_IS_RUNNING, null);
			long[] ids = null;
			notifyUserStart();
			try {
				SyncManager.prepareSync(mAbortHandler);
				SyncTask task = new SyncTask(sync_enable);
				// ids stays null on failure and is sent with the result broadcast either way.
				ids = task.execute(getApplicationContext());
				// Only a successful run updates this, so the 30 min tests in SyncReceiver measure
				// from the last success.
				lastSyncTime = System.currentTimeMillis();
				if (Log.I) Log.i(TAG, "Syncronization: success");
				notifyUserSuccess();
			} catch (Exception ex) {
				Log.e(TAG, ex, "Syncronization: error");
				if (is_manual && ex instanceof NativeServiceException 
						&& ((NativeServiceException)ex).err_code == -77)
					err_msg = "locked by scanner";
				notifyUserError();
			}
			SyncManager.sendSyncResultBroadcast(getApplicationContext(), ids, err_msg);
		} finally {
			if (Log.I) Log.i(TAG, "Syncronization: completed...");
			
			// Runs even if a broadcast throws, so the running flag never stays set.
			SyncManager.finishSync(mAbortHandler);
			isSyncingNow = false;
		}
	}

	public void onDestroy() {
		if (Log.I) Log.i(TAG, "Syncronization: SyncService.onDestroy()...");
		super.onDestroy();
		// When nothing rescheduled since onCreate, the next auto sync is set 2 h ahead.
		// REQUEST_DELAYED_POLL also yields now+2 h in SyncReceiver.
		if (nextAutoSyncTime == mOldAutoSyncTime) {
			nextAutoSyncTime = System.currentTimeMillis() + SYNC_DELAY_DEFAULT;
			SyncManager.startAutoSync(getApplicationContext(), SyncManager.REQUEST_DELAYED_POLL);
		}
	}

	private void notifyUserStart() {
		// The progress notification appears only when sync is enabled and an activity is present.
		if (SyncManager.isSyncEnabled() && SyncManager.hasAnyActivity(getApplicationContext())) {
			SyncNotificationManager.forceNotify(getApplicationContext(),R.drawable.sa_ic_statusbar_sync_progress,
					getText(R.string.sync_notify_title),
					getText(R.string.sync_notify_msg_progress),
					true);
		}
	}
	
	private void notifyUserSuccess() {
		SyncNotificationManager.cancel(getApplicationContext());
	}
	
	private void notifyUserError() {
		notifyUser(R.drawable.sa_ic_statusbar_sync_error, R.string.sync_notify_title, R.string.sync_notify_msg_failed, new Intent());
	}

	/**
	 * With sync disabled or no activity present, any notification is cancelled instead of showing
	 * the error.
	 */
	private void notifyUser(int iconId, int messageId, int detailsId, Intent intent) {
		if (SyncManager.isSyncEnabled() && SyncManager.hasAnyActivity(getApplicationContext())) {
			SyncNotificationManager.notify(getApplicationContext(), iconId,
				getText(messageId),
				getText(detailsId),
				false
			);
		}
		else
			SyncNotificationManager.cancel(getApplicationContext());
	}
}
