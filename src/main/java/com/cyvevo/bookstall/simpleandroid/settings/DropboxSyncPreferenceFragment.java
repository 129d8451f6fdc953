/*
 * Drives the Dropbox sync settings screen through SyncManager. Enabling sync starts authentication
 * when the account is not linked, onResume ticks the checkbox once authentication has succeeded,
 * and the logout item unlinks the account and unticks the box. Changes to the sync, auto-sync and
 * backup preferences may schedule an automatic sync through postStartAutoSync. Keys not handled
 * here fall through to the parent class.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.widget.PreferenceListFragment;

public class DropboxSyncPreferenceFragment extends PreferenceListFragment {

    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GA_TrackerCommands.buttonPress(GA_TrackerName.Settings_Settings_Sync);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up the result of the authentication started in onPreferenceChange, which rejected
        // the change, so the box stays unticked until this point.
        if (SyncManager.getInstance().authenticationSuccessful(getActivity())) {
            CheckBoxPreference pref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_dropbox_sync_enabled");
            if (pref != null) {
                pref.setChecked(true);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean rv = true;
        String rk = preference.getKey();
        if ("pref_dropbox_sync_enabled".equals(rk)) {
            if ((Boolean) newValue) {
                // With no server sync folder yet, the manager is refreshed before the link check.
                if (SyncManager.getInstance().getServerSyncFolder() == null) {
                    SyncManager.getInstance().updateCurrentManager(true);
                }
                if (!SyncManager.getInstance().isLinked()) {
                    SyncManager.getInstance().startAuthentication(getActivity());
                    // Returning false keeps the checkbox from being saved as ticked; onResume
                    // ticks it after a successful sign-in.
                    rv = false;
                }
            }
        } else
            rv = super.onPreferenceChange(preference, newValue);
        return rv;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean rv = false;
        String rk = preference.getKey();
        if ("pref_dropbox_sync_logout".equals(rk)) {
            SyncManager.getInstance().logOut(getActivity());
            CheckBoxPreference pref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_dropbox_sync_enabled");
            if (pref != null) {
                pref.setChecked(false);
            }
        } else
            rv = super.onPreferenceClick(preference);
        return rv;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_dropbox_sync_enabled".equals(key)) {
            SyncManager.getInstance().updateCurrentManager(AppSettings.Dropbox.isSyncEnabled());
            // Auto sync is scheduled only if sync is enabled, the account is linked and auto mode
            // is on.
            if (AppSettings.Dropbox.isSyncEnabled() && SyncManager.getInstance().isLinked()) {
                if(SyncManager.isSyncAuto())
                    postStartAutoSync();
            }
        } else if ("pref_dropbox_sync_auto".equals(key)) {
            if (AppSettings.Dropbox.isSyncEnabled() && AppSettings.Dropbox.isSyncAuto()) {
                postStartAutoSync();
            }
        } else if ("pref_backup_enabled".equals(key)) {
            // Turning backup on schedules a sync even when sync itself has not been checked as
            // enabled here.
            if (AppSettings.Dropbox.isBackupEnabled()) {
                postStartAutoSync();
            }
        } else
            super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    private void postStartAutoSync() {
        // Runs 200 ms later on mHandler, and getActivity is called at that time rather than now.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                SyncManager.startAutoSync(getActivity(), SyncManager.REQUEST_SYNC_ON);
            }
        }, 200);
    }
}
