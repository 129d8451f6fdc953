package com.cyvevo.bookstall;

/**
 * FULL_STATE is the library with all its pages; CREATE_SHORTCUT is the book list shown to pick a
 * book for a launcher shortcut.
 */
public enum LibraryState {
    FULL_STATE,
    CREATE_SHORTCUT
}
