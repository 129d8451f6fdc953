package com.cyvevo.bookviewer.lib;

import com.cyvevo.books.BaseMedia;

/**
 * One attachment of a bookmark: type 3 is a text note, 1 an image (as the note dialog shows
 * them). id 0 marks an element not yet stored.
 */
public final class BookmarkElement {
	public static final int TYPE_NOTE = 3;
	public static final int TYPE_IMAGE = 1;

	public final int type;
	public final int bookmark_index;
	public final long element_id;
	public BaseMedia media;

	public BookmarkElement(int type, int bookmark_index, long id) {
		this.type = type;
		this.bookmark_index = bookmark_index;
		this.element_id = id;
	}
}
