package com.cyvevo.books.dataholder;

import android.os.Bundle;

/**
 * Scan progress and control for the library screens.
 */
interface IScanInfoClient {
    int getTotalDirs();
    int getTotalFiles();
    int getScannedDirs();
    int getScannedFilesCount();
    void stopScan();
    String getScannerState();
    int getNumFoundFiles();
    boolean isScannerWork();
    void scanFile(String filePath, in Bundle bundle);
    int getErrCode();
}
