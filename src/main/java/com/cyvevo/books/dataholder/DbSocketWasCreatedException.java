package com.cyvevo.books.dataholder;

/**
 * The database socket server is already listening.
 */
public class DbSocketWasCreatedException extends Exception {

    public DbSocketWasCreatedException() {
    }

    public DbSocketWasCreatedException(String message) {
        super(message);
    }
}
