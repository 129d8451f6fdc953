package com.cyvevo.books.dataholder;

/**
 * The database is held by another call and the caller did not wait.
 */
public class DbBusyExeption extends Exception {

    public DbBusyExeption() {
    }

    public DbBusyExeption(String message) {
        super(message);
    }
}
