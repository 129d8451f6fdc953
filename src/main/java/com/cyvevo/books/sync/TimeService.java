/*
 * Checks whether the device clock is within two hours of network time and publishes the answer
 * through static flags that other sync code polls. start launches the service at most once per 4
 * s. onHandleIntent reuses a delta cached in shared preferences, or obtains one from GlobalUtils
 * and caches it. getNetworkTime queries an NTP server with a 3 s timeout.
 */
package com.cyvevo.books.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class TimeService extends IntentService {
	/**
	 * 2*60*60*1000 = 7,200,000 milliseconds.
	 */
	static final long TIME_DELTA_2_HRS = 2*60*60*1000;
	public final static String TIME_SERVER = "time.nist.gov";
	public static final String TAG = "sync";

	private static boolean networkTimeWasChecked;
	private static boolean networkError;
	private static boolean networkTimeDeltaOk;

	private static long serviceStartTime;  

	static void start(Context context) {
		long now = System.currentTimeMillis();
		// Calls within 4000 ms of the last start are ignored; onHandleIntent sets serviceStartTime
		// back to 0, so the next call after handling starts again.
		if (now - serviceStartTime < 4000L) {
			if (Log.I)			
				Log.i(TAG, "TimeService: time service already started");
			return;
		}
		serviceStartTime = now;
		if (Log.I)
			Log.i(TAG, "TimeService: starting time service");
		Intent si = new Intent(context, TimeService.class);
		context.startService(si);
	}

	/**
	 * Clears all results so the next start performs a fresh check.
	 */
	static void reset() {
		networkTimeWasChecked = false;
		networkError = false;
		networkTimeDeltaOk = false;
		serviceStartTime = 0;
	}

	static boolean timeWasChecked() {
		return networkTimeWasChecked;
	}


	static boolean timeDeltaOk() {
		return networkTimeDeltaOk;
	}

	static boolean timeCheckError() {
		return networkError;
	}


	public TimeService() {
		super(TimeService.class.getCanonicalName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (GlobalUtils.getInitializationError() != null) {
			Log.e(TAG, "initialization error, ignoring intent=" + intent);
			System.exit(-1);
		} else {
			if (Log.I)			
				Log.i(TAG, "TimeService: handle intent=" + intent);

			networkError = false;
			networkTimeWasChecked = true;
			int dt = 0;		
			SharedPreferences sp = GlobalUtils.getSharedPreference();
			// Once a delta is stored, later runs reuse it without asking the network again.
			if (sp.contains("net_time_dif")) {
				dt = sp.getInt("net_time_dif", Integer.MAX_VALUE);
				if (Log.D) 
					Log.d(TAG, "get net_time_dif = " + dt);
			} else {
				Integer dti = GlobalUtils.getNetTimeDelta();
				if (dti != null) {				
					dt = dti;			
					sp.edit().putInt("net_time_dif", dt).commit();
					if (Log.D) 
						Log.d(TAG, "set net_time_dif = " + dt);
				} else {
					// No delta available: the check counts as failed and not done, which forces
					// networkTimeDeltaOk to false.
					networkError = true;
					networkTimeWasChecked = false;
				}										
			}
			// For example, dt 5000 gives true, while dt 7,200,000 or more gives false.
			networkTimeDeltaOk = networkTimeWasChecked && (dt < TIME_DELTA_2_HRS);
			serviceStartTime = 0;
		}
	}

	public static TimeInfo getNetworkTime() throws IOException {
		NTPUDPClient timeClient = new NTPUDPClient();
		int networkTimeout = 3000;
		timeClient.setDefaultTimeout(networkTimeout);
		try {
			InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
			TimeInfo timeInfo = timeClient.getTime(inetAddress);		
			if (Log.I) {
				long returnTime = timeInfo.getReturnTime(); // local device time
				long serverTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();
				// Logs the absolute gap between the server transmit time and the local receive
				// time; server 1000 and local 1500 give 500.
				Log.i(TAG, "TimeService: time from %s: %d; local time: %d; delta: %d", TIME_SERVER, serverTime, returnTime, Math.abs(serverTime - returnTime));
			}
			return timeInfo;
		} finally {
			// The UDP client is closed even when the lookup or query throws.
			timeClient.close();
		}
	}
}
