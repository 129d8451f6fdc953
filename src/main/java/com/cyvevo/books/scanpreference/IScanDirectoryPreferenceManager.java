package com.cyvevo.books.scanpreference;

/**
 * Holds the scan folder preference while the settings screen edits it.
 */
public interface IScanDirectoryPreferenceManager {

    void registerScanDirectoryPreferenceChangeListener(IScanDirectoryPreferenceChangeListener listener);

    void unregisterScanDirectoryPreferenceChangeListener(IScanDirectoryPreferenceChangeListener listener);

    void createScanDirectoryPreference();

    IScanDirectoryPreference getScanDirectoryPreference();

    void destroyScanDirectoryPreference();
}
