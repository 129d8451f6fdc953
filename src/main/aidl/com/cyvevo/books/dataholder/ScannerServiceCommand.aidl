package com.cyvevo.books.dataholder;

import android.os.Bundle;

import com.cyvevo.books.dataholder.DbSocketServer;
import com.cyvevo.books.dataholder.IpcScannerCallback;

/**
 * Commands from ReaderDataService to BookScannerService.
 */
interface ScannerServiceCommand {
    void startScan(String failsFile);
    void scanFile(String path, in Bundle tags);
    void stopScan();
    void destroy();
    void setDbSocketServer(DbSocketServer dbSocketServer);
    void setIpcScannerCallback(IpcScannerCallback ipcScannerCallback);
    void killForce();
}
