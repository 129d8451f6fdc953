package com.cyvevo.books.dataholder;

/**
 * State of the book scanner as ReaderDataService sees it; clients get it by name.
 */
public enum ScannerState {
    NO_INIT, INITIALIZED_BINDER, NO_WORK, SENDED_START_SCAN, WORK_FS_SCAN, WORK_BOOKS_SCAN, WORK_FILE_SCAN, SCAN_ERROR;

    /**
     * A scan was sent or is running: the scanner takes no other command meanwhile.
     */
    public static boolean isWork(ScannerState s) {
        return s == SENDED_START_SCAN || s == WORK_FS_SCAN || s == WORK_BOOKS_SCAN || s == WORK_FILE_SCAN;
    }
}
