/*
 * Decides when a background sync runs by reacting to broadcasts: status checks, connectivity
 * changes, clock or timezone changes and START_SYNC requests. It shares a schedule with
 * SyncService through that class's static fields: last and next sync time, the reason for the next
 * sync, a saved copy of both, and the running flag. Nothing is scheduled until TimeService has
 * checked network time, and requests that arrive earlier are deferred. A START_SYNC computes a
 * candidate time from its reason and can only move the pending time earlier. It then either starts
 * SyncService at once or posts a delayed START_SYNC through SyncHandler, which feeds it back into
 * process.
 */
package com.cyvevo.books.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.R;

public class SyncReceiver extends BroadcastReceiver {
	public static final String TAG = "sync";

	/**
	 * Values in milliseconds: 2 h is 7,200,000, 30 min is 1,800,000, 5 min is 300,000, 30 s is
	 * 30,000 and 5 s is 5,000.
	 */
	static final long SYNC_DELAY_2_HRS = 2l * 60 * 60 * 1000; // in millisecs
	static final long SYNC_DELAY_30_MIN = 30l * 60 * 1000;
	static final long SYNC_DELAY_5_MIN = 5l * 60 * 1000;
	static final long SYNC_DELAY_30_SEC = 30l * 1000;
	static final long SYNC_DELAY_5_SEC = 5l * 1000;

	/**
	 * One shared handler: syncDelayed removes any queued deferred sync first, so at most one
	 * deferred START_SYNC is ever pending.
	 */
	static SyncHandler sync_handler = new SyncHandler();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception from process is logged here and does not leave the broadcast callback.
		try {
			process(context, intent);
		} catch(Exception ex) {
			Log.e(TAG, ex, "Error: "+ ex.getMessage());
		}
	}

	/**
	 * Shared entry for the receiver and for SyncHandler's deferred messages. A null intent,
	 * including a wrapped one without EXTRA_INTENT, fails at getAction and the caller's catch logs
	 * it.
	 */
	static void process(Context context, Intent intent) {
		if ("fr.tea.ebookreader.decitre.intent.action.SYNC_INTENT".equals(intent.getAction())) {
			// wrapped broadcast: unwrap the original intent
			intent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		if (Log.D) Log.d(TAG, "intent=%s", intent);
		String intentActionString = intent.getAction();
		// A missing INFO extra reads as 0, and the REQUEST_* constants are compared against this
		// value.
		int intentInfo = intent.getIntExtra("fr.tea.ebookreader.decitre.intent.extra.INFO", 0);
		boolean isBackupEnabled = SyncManager.isBackupEnabled();
		boolean isSyncEnabled = SyncManager.isSyncEnabled();
		// A manual start (REQUEST_MANUAL) ignores the Wi-Fi-only setting, so any network is enough.
		boolean onlyWifi = SyncManager.isWifiOnly() && intentInfo != SyncManager.REQUEST_MANUAL;
		// Worked out once per call and used by every branch below, so Wi-Fi-only is applied the
		// same way throughout.
		boolean hasNetwork = SyncManager.hasNetwork(context, onlyWifi);
		
		// Status is reported only after the time check has finished. Before that, with a network,
		// the time check starts and the same request is re-broadcast after 5 s, but only when sync
		// or backup is enabled.
		if ("fr.tea.ebookreader.decitre.intent.action.CHECK_SYNC".equals(intentActionString)) {
			// SYNC_IS_RUNNING is the same code SyncService sends when a sync begins; SYNC_IS_IDLE is
			// sent otherwise.
			int action_run = SyncService.isSyncingNow ? SyncManager.SYNC_IS_RUNNING : SyncManager.SYNC_IS_IDLE;
			String err_msg = null;
			if (TimeService.timeWasChecked()) {
				// time already checked: send status to caller
				if (!TimeService.timeDeltaOk())
					err_msg = "network time differ";
				// Tested after the delta check, so "network time error" replaces "network time
				// differ" when both apply.
				if (TimeService.timeCheckError())
					err_msg = "network time error";
				SyncManager.sendSyncRunningBroadcast(context, action_run, err_msg);
			} else 
			// check if we have network connection
			if (hasNetwork) {
				// start time checking service
				TimeService.start(context);
				// start sync service if enabled
				if (isSyncEnabled || isBackupEnabled) {
					// The re-broadcast keeps the INFO extra and is limited to this package;
					// message code 1 makes SyncHandler broadcast it rather than process it.
					Intent checkIntent = new Intent(intentActionString);
					checkIntent.putExtra("fr.tea.ebookreader.decitre.intent.extra.INFO", intentInfo);
					checkIntent.setPackage(context.getPackageName());
					sync_handler.broadcastDelayed(checkIntent, SYNC_DELAY_5_SEC);
				}
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentActionString) && 
				(!TimeService.timeWasChecked() || TimeService.timeCheckError()) && hasNetwork)
			TimeService.start(context);
		else
		if (Intent.ACTION_TIME_CHANGED.equals(intentActionString) || Intent.ACTION_TIMEZONE_CHANGED.equals(intentActionString)) {		
			if (Log.I) Log.i(TAG, "Syncronization: device time/timezone were changed");
			// After a reset, timeWasChecked is false again, so the next request goes through the
			// deferral branch below.
			TimeService.reset();
			// Zero marks "never synced", so the next START_SYNC treats an auto sync as due and
			// REQUEST_READER_START and REQUEST_BOOK_OPEN take their short delay.
			SyncService.lastSyncTime = SyncService.nextAutoSyncTime = 0;
			if (hasNetwork)
				TimeService.start(context);
		} else {
			
			// if we are still not synced time with server, then lets do it
			if (!TimeService.timeWasChecked() && hasNetwork) {
				// Scheduling waits until the time check has run. The deferred START_SYNC carries
				// no INFO extra, so it comes back as REQUEST_GENERIC and takes the default branch.
				TimeService.start(context);
				// Only START_SYNC is re-queued here; any other action is dropped until the time
				// check has run.
				if ((isSyncEnabled || isBackupEnabled) && "fr.tea.ebookreader.decitre.intent.action.START_SYNC".equals(intentActionString))
					sync_handler.syncDelayed(SYNC_DELAY_5_SEC);
				return;
			}
				
			// With sync on and a network, a bad clock ends processing with a notification.
			// Otherwise it is only logged and scheduling goes on, which lets backup-only or
			// offline cases continue.
			if (!TimeService.timeDeltaOk()) {
				if (isSyncEnabled && hasNetwork) {
					if (TimeService.timeCheckError())
						SyncReceiver.notifyError(context, R.string.sync_notify_msg_failed, 
								R.string.sync_notify_msg_network_time_error);
					else
						SyncReceiver.notifyError(context, R.string.sync_notify_msg_failed, 
								R.string.sync_notify_msg_network_time_diffs);
					return;
				} else {
					if (TimeService.timeCheckError()) {
						if (Log.W) Log.w(TAG, "Syncronization: network time unknown"); 
					} else {
						if (Log.W) Log.w(TAG, "Syncronization: network time differs too much"); 
					}
				}
			}
			
			long currTime = System.currentTimeMillis();

			// On reconnect, an auto sync already due starts at once with the stored reason;
			// otherwise a deferred START_SYNC is posted for the time that remains.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentActionString)) {
				if (isSyncEnabled && SyncManager.isSyncAuto() && SyncManager.getInstance().isLinked() && !SyncService.isSyncingNow) {
					if (Log.I) Log.i(TAG, "Syncronization: network connected");
					if (hasNetwork)
						if (SyncService.nextAutoSyncTime <= currTime) {
							if (Log.I) Log.i(TAG, "Syncronization: start service now");
							SyncService.nextAutoSyncTime = currTime;
							SyncService.start(context, SyncService.nextSyncReason, true);
						} else  {
							if (Log.I) Log.i(TAG, "Syncronization: will sync at %tT", SyncService.nextAutoSyncTime);
							sync_handler.syncDelayed(SyncService.nextAutoSyncTime - currTime);
						}
				} 
			} else if ("fr.tea.ebookreader.decitre.intent.action.START_SYNC".equals(intentActionString)) {		
				if (Log.I) Log.i(TAG, "Syncronization: reason=%d", intentInfo);		
				long new_time = currTime;
				// Cleared by the eligibility checks below; when false, this request neither
				// reschedules nor starts the service.
				boolean send_sync = true;

				// REQUEST_SYNC_ON clears the schedule, so the due test below starts the service at once.
				if (intentInfo == SyncManager.REQUEST_SYNC_ON) {
					SyncService.lastSyncTime = SyncService.nextAutoSyncTime = 0;
					SyncService.nextSyncReason = intentInfo;
				}
				// a sync on stop is already pending
				if (intentInfo == SyncManager.REQUEST_READER_STOP && SyncService.nextSyncReason == SyncManager.REQUEST_READER_STOP)  {
					if (Log.I) Log.i(TAG, "Syncronization: already pending sync on stop");
				} else {
					// cancel pending sync on stop 
					if (intentInfo == SyncManager.REQUEST_READER_START && SyncService.nextSyncReason == SyncManager.REQUEST_READER_STOP)  {
						if (Log.I) Log.i(TAG, "Syncronization: cancel pending sync on stop");
						SyncService.nextSyncReason = SyncService.saveSyncReason;
						SyncService.nextAutoSyncTime = SyncService.saveAutoSyncTime;
					}
					// A manual request is checked in order (enabled, then network for sync, then
					// linked) and either notifies a failure or starts the service. It never
					// reaches the scheduling switch.
					if (intentInfo == SyncManager.REQUEST_MANUAL) {
						SyncService.nextAutoSyncTime = currTime;
						if (!isSyncEnabled && !isBackupEnabled) {
							Log.e(TAG, "Syncronization: sync not enabled");
							notifyError(context, R.string.sync_notify_msg_failed, 
									R.string.sync_notify_msg_not_enabled);
							return;
						} if (!hasNetwork && isSyncEnabled) {
							Log.e(TAG, "Syncronization: no network connection");
							notifyError(context, R.string.sync_notify_msg_failed, 
									R.string.sync_notify_msg_no_netwrok);
							return;
						} else if (!SyncManager.getInstance().isLinked()) {
							Log.e(TAG, "Syncronization: sync not linked");
							notifyError(context, R.string.sync_notify_msg_failed, 
									R.string.sync_notify_msg_no_netwrok);
							return;
						} else {
							Log.e(TAG, "Syncronization: start service now");
							// The NET flag is true only with a network and sync enabled, so a
							// manual run without one is a backup-only run.
							SyncService.start(context, intentInfo, hasNetwork && isSyncEnabled);
							return;
						}
					} else {
						// Non-manual requests need sync or backup enabled, auto mode unless backup
						// is on, a linked account and no sync already running.
						if (!isBackupEnabled && !isSyncEnabled) {
							if (Log.I) Log.i(TAG, "Syncronization: sync not enabled");
							send_sync = false;
						} else if (!isBackupEnabled && !SyncManager.isSyncAuto()) {
							if (Log.I) Log.i(TAG, "Syncronization: sync not auto");
							send_sync = false;
						} else if (!SyncManager.getInstance().isLinked()) {
							if (Log.I) Log.i(TAG, "Syncronization: sync not linked");
							send_sync = false;
						} else if (SyncService.isSyncingNow) {
							if (Log.I) Log.i(TAG, "Syncronization: already syncing now");
							send_sync = false;
						} else {
							
							if (Log.I) Log.i(TAG, "Syncronization: last time %tT ; next auto %tT reason %d", 
									SyncService.lastSyncTime, SyncService.nextAutoSyncTime, SyncService.nextSyncReason);
							// Each reason computes a candidate time. The check after the switch only
							// ever moves the pending time earlier.
							switch(intentInfo) {
							case SyncManager.REQUEST_MANUAL:
							case SyncManager.REQUEST_SYNC_ON:
								new_time = currTime;
								SyncService.nextSyncReason = intentInfo;
								break;
							case SyncManager.REQUEST_DELAYED_POLL:
								new_time = currTime + SYNC_DELAY_2_HRS;
								break;
							case SyncManager.REQUEST_READER_STOP:
								if (SyncService.nextSyncReason != SyncManager.REQUEST_READER_STOP) {
									// The current schedule is saved before READER_STOP replaces
									// it, so READER_START here or SyncService can restore it.
									SyncService.saveAutoSyncTime = SyncService.nextAutoSyncTime;
									SyncService.saveSyncReason = SyncService.nextSyncReason;
									if (Log.I) Log.i(TAG, "Syncronization: arm pending sync on stop");
								}
								new_time = currTime + SYNC_DELAY_5_SEC;
								SyncService.nextSyncReason = intentInfo;
								break;
							case SyncManager.REQUEST_READER_START:
								// Example: last sync 40 min ago gives now+5 s; 10 min ago gives
								// now+2 h, which usually leaves an earlier pending time alone.
								if (SyncService.lastSyncTime == 0 || currTime - SyncService.lastSyncTime > SYNC_DELAY_30_MIN)
									new_time = currTime + SYNC_DELAY_5_SEC;
								else
									new_time = currTime + SYNC_DELAY_2_HRS;
								break;
							case SyncManager.REQUEST_BOOK_OPEN:
								if (SyncService.lastSyncTime == 0 || currTime - SyncService.lastSyncTime > SYNC_DELAY_30_MIN) {
									new_time = currTime + SYNC_DELAY_5_SEC;
								}
								else {
									// A burst of REQUEST_BOOK_OPEN/REQUEST_TAG_CNAGED pushes the
									// pending time 30 s later, capped at 5 min after the last sync.
									// Example: last sync at T, pending at T+4:50 gives T+5:20,
									// which is capped to T+5:00.
									if (SyncService.nextSyncReason == SyncManager.REQUEST_BOOK_OPEN || SyncService.nextSyncReason == SyncManager.REQUEST_TAG_CNAGED) {
										new_time = SyncService.nextAutoSyncTime + SYNC_DELAY_30_SEC;
										if (new_time > (SyncService.lastSyncTime + SYNC_DELAY_5_MIN))
											new_time = SyncService.lastSyncTime + SYNC_DELAY_5_MIN;
									} else {
										new_time = currTime + SYNC_DELAY_30_SEC;
									}
								}
								break;
							case SyncManager.REQUEST_TAG_CNAGED:
								// Both branches use now+30 s. When REQUEST_BOOK_OPEN or
								// REQUEST_TAG_CNAGED is already pending, this case pushes the
								// pending time later directly, because that check cannot postpone.
								if (SyncService.nextSyncReason != SyncManager.REQUEST_BOOK_OPEN && SyncService.nextSyncReason != SyncManager.REQUEST_TAG_CNAGED) {
									new_time = currTime + SYNC_DELAY_30_SEC;
								} else {
									new_time = currTime + SYNC_DELAY_30_SEC;
									if (SyncService.nextAutoSyncTime < new_time) {
										SyncService.nextAutoSyncTime = new_time;
										SyncService.nextSyncReason = intentInfo;
									}
									if (SyncService.lastSyncTime > 0 && new_time > (SyncService.lastSyncTime + SYNC_DELAY_5_MIN))
										new_time = SyncService.lastSyncTime + SYNC_DELAY_5_MIN;
								}
								break;
							default:
								new_time = currTime + SYNC_DELAY_2_HRS;
								break;
							}
							// A candidate that is not in the future becomes now, and this
							// request's reason takes over.
							if (new_time <= currTime) {
								new_time = currTime;
								SyncService.nextSyncReason = intentInfo;
								if (Log.I) Log.i(TAG, "Syncronization: next = curr");
							}
							// Example: pending now+2 h and candidate now+5 s moves the pending
							// time to now+5 s with this reason; a later candidate is ignored.
							if (SyncService.nextAutoSyncTime > new_time) { 
								SyncService.nextAutoSyncTime = new_time;
								SyncService.nextSyncReason = intentInfo;
							}
						}
						// Starting or deferring needs backup enabled, or sync enabled with a
						// network.
						if (isBackupEnabled || (isSyncEnabled && hasNetwork))
						if (send_sync)
						if (SyncService.nextAutoSyncTime <= currTime) {
							if (Log.I) Log.i(TAG, "Syncronization: start service now");
							SyncService.nextAutoSyncTime = currTime;
							SyncService.nextSyncReason = intentInfo;
							SyncService.start(context, intentInfo, hasNetwork && isSyncEnabled);
						} else  {
							if (Log.I) Log.i(TAG, "Syncronization: will sync at %tT", SyncService.nextAutoSyncTime);
							sync_handler.syncDelayed(SyncService.nextAutoSyncTime - currTime);
						}
					}
				}
			}
		} 
	}
	
	/**
	 * Message 0 is a deferred START_SYNC that is run through process, after which the handler is
	 * passed to SyncManager.abort; message 1 broadcasts the intent it carries.
	 */
	static class SyncHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 0) {
					process(GlobalUtils.getApplication(), (Intent) msg.obj);
					SyncManager.getInstance().abort(this);
				} else
					GlobalUtils.getApplication().sendBroadcast((Intent)msg.obj);
			} catch (Exception ex) {
				Log.e(TAG, ex, "Error: "+ ex.getMessage());
			}
		}
		/**
		 * Removes only deferred sync messages (code 0); queued re-broadcasts (code 1) stay.
		 */
		void clearAll() {
			removeMessages(0);
		}
		void syncDelayed(long delay) {
			clearAll();
			Message msg = obtainMessage(0, new Intent("fr.tea.ebookreader.decitre.intent.action.START_SYNC"));
			// A delay of 1 ms or less is sent without delay.
			if (delay <= 1)
				sendMessage(msg);
			else
				sendMessageDelayed(msg, delay);
		}
		void broadcastDelayed(Intent intent, long delay) {
			Message msg = obtainMessage(1, intent);
			if (delay <= 1)
				sendMessage(msg);
			else
				sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Forces a notification built from the two string resources, using the application context and
	 * the progress icon.
	 */
	private static void notifyError(Context context, int titleId, int messageId) {
		SyncNotificationManager.forceNotify(context.getApplicationContext(), 
				R.drawable.sa_ic_statusbar_sync_progress, context.getText(titleId), context.getText(messageId), true);
	}
}
