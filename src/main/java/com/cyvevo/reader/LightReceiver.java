/*
 * Routes broadcasts to the app's sync and book-scan components. Connectivity changes and the two
 * sync actions go to SyncReceiver only while the package's main process is running. Time and
 * timezone changes go there only when internet is up, and they first drop the stored network time
 * difference. Any other broadcast, when the database storage is mounted and autoscan is on, either
 * starts ReaderDataService with a scan action on a real USB state change or is passed on to
 * BookScannerReceiver. Every call pauses the light process's auto-shutdown at entry and, in
 * finally, commits preference edits and restarts it.
 */
package com.cyvevo.reader;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.BookScannerReceiver;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.sync.SyncReceiver;
import com.cyvevo.reader.appwidgets.Utils;
import com.cyvevo.settings.AppSettings;

import java.util.List;

public class LightReceiver extends BroadcastReceiver {

	
	private static final String TAG = "LightReceiver";
	private static final int MSG_KILL_PROCESS = 3000;
	/**
	 * Posting MSG_KILL_PROCESS here kills the whole current process; the handler is bound to the
	 * looper of the thread that loads this class.
	 */
	private static Handler sHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_KILL_PROCESS:
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			}
		};
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.stopAutoShutdownLightProcess();
		// Mode 4 is Context.MODE_MULTI_PROCESS, so values written by other processes are re-read;
		// the same "settings" file is named in the crash reporter's annotation.
		SharedPreferences prefs = context.getSharedPreferences("settings",4);
		SharedPreferences.Editor editor = prefs.edit();
		try {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if (Log.D) Log.d(TAG, "onReceive() : intent"+intent);
			// Exactly one path is chosen: inetChangeAction for connectivity and sync actions,
			// onReceiverAction for time changes, neither for everything else, which falls through
			// to scanning.
			boolean onReceiverAction = false;
			boolean inetChangeAction = false;
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				inetChangeAction = true;
			} else if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)){
				onReceiverAction = true;
			} else if("fr.tea.ebookreader.decitre.intent.action.CHECK_SYNC".equals(action)
					|| "fr.tea.ebookreader.decitre.intent.action.START_SYNC".equals(action)) {
				inetChangeAction = true;
			}
			if (inetChangeAction || onReceiverAction) {
				boolean processAction = false;
				if (onReceiverAction) {
					// The removal only reaches storage through the commit in finally, which also
					// runs on the early return below.
					editor.remove("net_time_dif");
					if (Log.D) Log.d(TAG, "del net_time_dif");
					if (!com.cyvevo.util.Utils.isInternetConnected(context)) {
						return;
					}
					processAction = true;
				}
				// Time changes set processAction and skip this check. Connectivity and sync
				// broadcasts are dropped unless a process named exactly as the package is running.
				if (!processAction&&!isDataHolderProcessWork(context)) return;
				Intent launchIntent = new Intent("fr.tea.ebookreader.decitre.intent.action.SYNC_INTENT");
				launchIntent.setClass(context, SyncReceiver.class);
				// The triggering intent travels as EXTRA_INTENT so SyncReceiver can see which
				// action fired.
				launchIntent.putExtra(Intent.EXTRA_INTENT, intent);
				context.sendBroadcast(launchIntent);
			} else if (GlobalUtils.isDbStorageMounted()) {
				// Autoscan defaults to enabled when the preference was never written.
				if (!prefs.getBoolean(AppSettings.Scanner.AUTOSCAN_ENABLED, true)) return;
				boolean usbTurnReal = false;
				if ("android.hardware.usb.action.USB_STATE".equals(action)) {
					// usbTurnReal ends true only when the reported connected state differs from
					// the saved "usb_connected" (default true). For example, connected=false with
					// nothing saved gives false != true, so the scanner service is started;
					// connected=true gives no change, so the broadcast goes to
					// BookScannerReceiver.
					usbTurnReal = extras != null && extras.getBoolean("connected");
					boolean usbTurnSaved = prefs.getBoolean("usb_connected", true);
					usbTurnReal = usbTurnReal != usbTurnSaved;
				}
				// Any non-USB broadcast, or a USB broadcast with no state change, takes the else
				// branch.
				if (usbTurnReal){
					Intent launchIntent = new Intent("fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_SCAN");
					launchIntent.setClass(context, ReaderDataService.class);
					context.startService(launchIntent);
				} else {
					Intent scanIntent = new Intent("fr.tea.ebookreader.decitre.intent.action.SCAN_INTENT");
					scanIntent.putExtra(Intent.EXTRA_INTENT, intent);
					scanIntent.setClass(context, BookScannerReceiver.class);
					context.sendBroadcast(scanIntent);
				}
				
			}
		} catch (Exception e) {
			Log.e(TAG, e, "LightReceiver exception");
		} finally {
			// Committing here makes the net_time_dif removal persist on every path, including
			// early returns and exceptions.
			editor.commit();
			Utils.startAutoShutdownLightProcess();
		}
	}
	/**
	 * Returns true if any running process is named exactly as the package. It returns false when
	 * the ActivityManager or its process list is null.
	 */
	private boolean isDataHolderProcessWork(Context context) {
		String dataHolderProcName = context.getPackageName();
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
			if (l != null) {
				for (ActivityManager.RunningAppProcessInfo rapi : l) {
					if (dataHolderProcName.equals(rapi.processName)) return true;
				}
			}
		}
		return false;
	}

}
