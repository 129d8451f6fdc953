package com.cyvevo.books.scanpreference;

/**
 * Told when the scan folder preference being edited changes.
 */
public interface IScanDirectoryPreferenceChangeListener {

    void onScanDirectoryPreferenceChanged(IScanDirectoryPreference preference);
}
