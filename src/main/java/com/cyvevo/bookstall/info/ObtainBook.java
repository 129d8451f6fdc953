package com.cyvevo.bookstall.info;

import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.interfaces.ContentContext;

/**
 * One request for a window of book ids of a content context, and its reply: the total count (for
 * an initializing request) and the ids from offset on.
 */
public class ObtainBook {
	public final int version;
	public final boolean initialize;
	public final ContentContext contentContext;
	public final SortFilterState sortFilterState;
	public final int offset;
	public int size;

	public int result_total_books = -1;
	public long[] result_books_ids;

	public ObtainBook(int version, boolean initialize, ContentContext contentContext,
			SortFilterState sortFilterState, int offset, int size) {
		this.version = version;
		this.initialize = initialize;
		this.contentContext = contentContext;
		this.sortFilterState = sortFilterState;
		this.offset = offset;
		this.size = size;
	}

	@Override
	public String toString() {
		return "ObtainBook[" + contentContext + " v" + version + (initialize ? " init" : "")
				+ " " + offset + "+" + size + " total=" + result_total_books + "]";
	}
}
