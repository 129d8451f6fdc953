/*
 * Keeps the summary of the bookstore download directory preference current in the debug settings
 * list, filling it when the fragment is created and again whenever that key's stored value
 * changes, while other keys go to the parent class. It also logs a settings button press to the
 * tracker on creation.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.widget.PreferenceListFragment;

public class DebugPreferenceFragment extends PreferenceListFragment {

    /**
     * Read once when the class loads, then used as the fallback value on every summary refresh.
     */
    private static final String DEF_BOOKSTORE_DOWNLOAD_DIR = AppSettings.BookStore.getDefaultDownloadDirectory();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        updateEditPreferenceSummary(prefs, "setting.bookstore.download_directory", DEF_BOOKSTORE_DOWNLOAD_DIR);
        GA_TrackerCommands.buttonPress(GA_TrackerName.Settings_Settings);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("setting.bookstore.download_directory".equals(key)) {
            updateEditPreferenceSummary(sharedPreferences, "setting.bookstore.download_directory", DEF_BOOKSTORE_DOWNLOAD_DIR);
        } else super.onSharedPreferenceChanged(sharedPreferences, key);
    }
}
