package com.cyvevo.books;

/**
 * An error reported by native code; err_code is its code (-77: the database is locked by the
 * scanner, -78: the scan was cancelled by cloud synchronization).
 */
public class NativeServiceException extends Exception {

    public final int err_code;

    public NativeServiceException(int err_code) {
        super("native error " + err_code);
        this.err_code = err_code;
    }
}
