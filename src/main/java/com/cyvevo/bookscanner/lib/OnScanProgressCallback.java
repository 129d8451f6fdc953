package com.cyvevo.bookscanner.lib;

/**
 * Progress of a folder scan, called by the native scanner in this order: fsScannerStart,
 * fsFoundFiles, fsScannerEnd, onStartedScan, then per folder onStartedScanDir and per file
 * onStartedScanFile, onFoundNewBooks for each portion of new books, and onScanFinished last.
 * onScanError comes before onScanFinished when the scan fails.
 */
public interface OnScanProgressCallback {

	void fsScannerStart();

	void fsFoundFiles(int numFiles);

	void fsScannerEnd();

	void onStartedScan(int allDirs, int allFiles);

	void onStartedScanDir(String dirName);

	void onStartedScanFile(String subname);

	void onFoundNewBooks(int total);

	void onScanFinished();

	void onScanError(int error);
}
