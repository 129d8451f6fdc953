package com.cyvevo.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;

/**
 * Counts installs of the ABBYY Lingvo dictionary that follow its download link in the reader.
 * ReaderApp disables this receiver once the time of the last link click is past.
 */
public class InstallApplicationReceiver extends BroadcastReceiver {

	private static final String LINGVO_PACKAGE_PREFIX = "com.abbyy.mobile.lingvo";

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && data != null
				&& data.getSchemeSpecificPart().startsWith(LINGVO_PACKAGE_PREFIX)) {
			GA_TrackerCommands.applicationEvent(GA_TrackerName.Reader_LingvoInstallation, data.getSchemeSpecificPart(), null);
		}
	}
}
