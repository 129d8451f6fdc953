package com.cyvevo.bookstall.interfaces;

/**
 * A list of books the library shows: one per page. Ordinals stay below 11, the range of the book
 * request message codes.
 */
public enum ContentContext {
	SIMPLE_PAGE_ALL,
	SIMPLE_PAGE_RECENT,
	SIMPLE_PAGE_FAVORITES;

	public static final ContentContext[] VALUES = values();

	public interface IReineterContentContextChangeListener {
		void reinitContentContext(ContentContext cc);
	}
}
