package com.cyvevo.bookviewer.lib;

import java.util.TreeSet;

/**
 * What the bookmark dialogs are editing. edit_mode names the dialog (1 colour, 3 note, 4 colour
 * of a selection, 6 note of an existing bookmark, 7 screenshot); stick_mode keeps editing across
 * taps; auto_id is the bookmark being auto-extended.
 */
public final class BookmarkEditInfo {
	public final TreeSet<BookmarkItem> bookmarks = new TreeSet<BookmarkItem>();
	public int edit_mode;
	public boolean stick_mode;
	public boolean toc_mode;
	public int auto_id;
}
