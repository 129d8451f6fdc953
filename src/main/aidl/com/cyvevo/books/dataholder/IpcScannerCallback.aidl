package com.cyvevo.books.dataholder;

import android.os.Bundle;

/**
 * Calls from BookScannerService back into ReaderDataService.
 */
interface IpcScannerCallback {
    void fsScannerStart();
    void fsFoundFiles(int num);
    void fsScanEnd();
    void onStartedScan(int totalDirs, int totalFiles);
    void onStartedScanDir(String dir);
    void onStartedScanFile(String file);
    void onFoundNewBooks(int newBooksCount);
    void onScanFinished();
    void onFileWasScanned(String path, long id, in Bundle bundle);
    void onScanError(int errCode);
}
