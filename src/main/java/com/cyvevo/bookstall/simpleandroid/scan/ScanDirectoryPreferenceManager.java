package com.cyvevo.bookstall.simpleandroid.scan;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.scanpreference.IScanDirectoryPreference;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceChangeListener;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceManager;
import com.cyvevo.books.scanpreference.ScanDirectoryPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the copy of the scan folders that the scan folder dialogs edit, from its creation (read
 * from the settings) until the dialog ends: OK writes it back to the settings and rescans with
 * it, Cancel drops it.
 */
public class ScanDirectoryPreferenceManager implements IScanDirectoryPreferenceManager {

	private static ScanDirectoryPreferenceManager sInstance;

	private ScanDirectoryPreference mPreference;
	private final List<IScanDirectoryPreferenceChangeListener> mListeners = new ArrayList<IScanDirectoryPreferenceChangeListener>();

	public static synchronized ScanDirectoryPreferenceManager instance() {
		if (sInstance == null)
			sInstance = new ScanDirectoryPreferenceManager();
		return sInstance;
	}

	@Override
	public void registerScanDirectoryPreferenceChangeListener(IScanDirectoryPreferenceChangeListener listener) {
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	@Override
	public void unregisterScanDirectoryPreferenceChangeListener(IScanDirectoryPreferenceChangeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Reads the scan folders from the settings, unless a copy is being edited already.
	 */
	@Override
	public void createScanDirectoryPreference() {
		if (mPreference == null) {
			mPreference = ScanDirectoryPreference.readFrom(GlobalUtils.getSharedPreference());
			notifyScanDirectoryPreferenceChanged();
		}
	}

	@Override
	public IScanDirectoryPreference getScanDirectoryPreference() {
		return mPreference;
	}

	@Override
	public void destroyScanDirectoryPreference() {
		mPreference = null;
	}

	public void notifyScanDirectoryPreferenceChanged() {
		for (IScanDirectoryPreferenceChangeListener l : new ArrayList<IScanDirectoryPreferenceChangeListener>(mListeners))
			l.onScanDirectoryPreferenceChanged(mPreference);
	}

	/**
	 * The end of a scan folder dialog: code 500 for the list of folders scanned, 501 for the list
	 * of folders skipped; both edit the same copy, so both end it the same way.
	 */
	public void onDialogResult(int code, int result, android.os.Bundle data) {
		if (code != 500 && code != 501)
			return;
		if (result == android.R.string.ok && mPreference != null) {
			ScanDirectoryPreference.writeTo(GlobalUtils.getSharedPreference(), mPreference);
			GlobalUtils.relaunchBookscannerServiceForce(GlobalUtils.getApplication());
		}
		destroyScanDirectoryPreference();
	}
}
