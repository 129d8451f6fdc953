package com.cyvevo.books.dataholder;

/**
 * openDb was called on a server whose database is already open.
 */
public class DbWasOpenedException extends Exception {

    public DbWasOpenedException() {
    }

    public DbWasOpenedException(String message) {
        super(message);
    }
}
