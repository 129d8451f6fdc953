package com.cyvevo.opds.adapter;

/**
 * The list adapter of OPDS entries that a {@link BaseEntryViewStrategy} draws for.
 */
public class EntryCursorAdapter {
}
