/*
 * Start settings screen: it shows the bookstore download directory as a summary and keeps it
 * current when that setting changes. It also records the screen opening through GA_TrackerCommands
 * and hides the debug entry in release builds. Other preference changes go to the base fragment.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.widget.PreferenceListFragment;

public class StartPreferenceFragment extends PreferenceListFragment
{
	/**
	 * Read once when the class loads and passed as the default value to
	 * updateEditPreferenceSummary.
	 */
	private static final String DEF_BOOKSTORE_DOWNLOAD_DIR = AppSettings.BookStore.getDefaultDownloadDirectory();
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		updateEditPreferenceSummary(sp, "setting.bookstore.download_directory", DEF_BOOKSTORE_DOWNLOAD_DIR);
		GA_TrackerCommands.buttonPress(GA_TrackerName.Settings_Settings);
		// In release builds the debug_preference entry is removed, so its sub-screen cannot be
		// reached from here; both lookups are null-checked.
		if ("release".equals(GlobalUtils.getVersionType())) {
			PreferenceScreen prefscrn = getPreferenceScreen();
			Preference pref = findPreference("debug_preference");
			if (prefscrn!=null && pref!=null) {
				prefscrn.removePreference(pref);
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the download directory key is handled here; every other key falls through to the
		// base class.
		if ("setting.bookstore.download_directory".equals(key))
			updateEditPreferenceSummary(sharedPreferences, "setting.bookstore.download_directory", DEF_BOOKSTORE_DOWNLOAD_DIR);
		else
			super.onSharedPreferenceChanged(sharedPreferences, key);
	}
}
