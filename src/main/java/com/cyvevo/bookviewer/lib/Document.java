/*
 * Wraps the engine's handle of the open document. Each engine call first checks isNativeReleased
 * and, after release, returns an empty set, empty string, null or 0. The table of contents is
 * cached in a Java list that updateTOC refills and getTOC copies. Bookmarks are loaded from the
 * engine once, on first use, and kept as BookmarkItem objects. Those objects call back into the
 * package-private methods to save, redraw and edit their elements. The two lists are only touched
 * under this object's lock.
 */
package com.cyvevo.bookviewer.lib;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The open document in the engine: its pagination, page count, authors, table of contents and
 * bookmarks.
 */
public final class Document extends NativeHandleWrapper {

	/** One entry of the table of contents. */
	public static final class TOCItem {
		public final String title;
		public final int level;
		public final String uri;
		public final int page;

		TOCItem(String title, int level, String uri, int page) {
			this.title = title;
			this.level = level;
			this.uri = uri;
			this.page = page;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Volatile, so a flag set by one thread is seen by others without the lock.
	 */
	private volatile boolean is_open;
	private final ArrayList<TOCItem> toc = new ArrayList<TOCItem>();
	private final ArrayList<BookmarkItem> bookmarks = new ArrayList<BookmarkItem>();
	private boolean bookmarks_loaded;

	Document(int handle) {
		super(handle);
	}

	public boolean isOpen() {
		return is_open;
	}

	void setOpen(boolean open) {
		is_open = open;
	}

	public Set<DisplayPagination> getSupportedPaginations() {
		EnumSet<DisplayPagination> res = EnumSet.noneOf(DisplayPagination.class);
		if (isNativeReleased())
			return res;
		// Bit n stands for the pagination with ordinal n; for example, mask 5 gives PAGINATED and
		// FLOW.
		int mask = getPaginations0(getObjPtr());
		for (DisplayPagination p : DisplayPagination.VALUES)
			if ((mask & (1 << p.ordinal())) != 0)
				res.add(p);
		return res;
	}

	/** Pages of the primary layout. */
	public int getPageCount() {
		return isNativeReleased() ? 0 : getPageCount0(getObjPtr());
	}

	public String getBeginLocation() {
		// Location 0 is the start and 1 is the end.
		return isNativeReleased() ? null : getLocation0(getObjPtr(), 0);
	}

	public String getEndLocation() {
		return isNativeReleased() ? null : getLocation0(getObjPtr(), 1);
	}

	/**
	 * Authors "A" and "B" with ", " give "A, B"; no authors gives an empty string.
	 */
	public String getAllAuthorsString(String separator) {
		String[] authors = isNativeReleased() ? null : getAuthors0(getObjPtr());
		StringBuilder sb = new StringBuilder();
		if (authors != null)
			for (String a : authors) {
				if (sb.length() > 0)
					sb.append(separator);
				sb.append(a);
			}
		return sb.toString();
	}

	/** Reads the table of contents again from the engine. */
	public synchronized void updateTOC() {
		// Cleared first, so after release or a failed read the table is empty.
		toc.clear();
		String[] items = isNativeReleased() ? null : getTOC0(getObjPtr());
		if (items == null)
			return;
		for (String it : items) {
			// Each record holds level, uri, page and title, separated by tabs; the limit of 4
			// keeps tabs inside the title. For example, "1\tu\t5\tPart" gives level 1, page 5.
			// Records with fewer fields are skipped, and a level or page that is not a number
			// throws NumberFormatException.
			String[] f = it.split("\t", 4);
			if (f.length == 4)
				toc.add(new TOCItem(f[3], Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2])));
		}
	}

	public synchronized List<TOCItem> getTOC() {
		return new ArrayList<TOCItem>(toc);
	}

	private synchronized void loadBookmarks() {
		if (bookmarks_loaded || isNativeReleased())
			return;
		// The flag is set before reading, so an empty engine list is not asked for again; only
		// clearBookmarks resets it.
		bookmarks_loaded = true;
		int[] ids = getBookmarkIds0(getObjPtr());
		if (ids != null)
			for (int id : ids)
				bookmarks.add(new BookmarkItem(this, id, getBookmark0(getObjPtr(), id)));
	}

	/** Bookmarks not deleted, in the order they were made. */
	public synchronized List<BookmarkItem> getBookmarks() {
		// Temporary bookmarks are included; only deleted ones are dropped.
		loadBookmarks();
		ArrayList<BookmarkItem> res = new ArrayList<BookmarkItem>();
		for (BookmarkItem bm : bookmarks)
			if (!bm.isDeleted())
				res.add(bm);
		return res;
	}

	public synchronized BookmarkItem getBookmark(int index) {
		loadBookmarks();
		// Unlike getBookmarks, this also finds deleted ones.
		for (BookmarkItem bm : bookmarks)
			if (bm.index == index)
				return bm;
		return null;
	}

	/** Makes a new bookmark at anchor over the range sel_start..sel_end (either may be null). */
	public synchronized BookmarkItem newBookmark(String anchor, String sel_start, String sel_end) {
		loadBookmarks();
		if (isNativeReleased())
			return null;
		int id = newBookmark0(getObjPtr(), anchor, sel_start, sel_end);
		// The engine returns id 0 when it made no bookmark.
		if (id == 0)
			return null;
		BookmarkItem bm = new BookmarkItem(this, id, getBookmark0(getObjPtr(), id));
		bookmarks.add(bm);
		return bm;
	}

	public synchronized void delBookmark(BookmarkItem bm) {
		if (bm == null)
			return;
		// Removes by equals, which matches on index and document.
		bookmarks.remove(bm);
		if (!isNativeReleased()) {
			delBookmark0(getObjPtr(), bm.index);
			// Has the engine redraw, so the removed bookmark's highlight goes away.
			updateSelections0(getObjPtr(), bm.index);
		}
	}

	/** Forgets the Java copies; the engine keeps the stored bookmarks. */
	synchronized void clearBookmarks() {
		bookmarks.clear();
		bookmarks_loaded = false;
	}

	void saveBookmark(BookmarkItem bm) {
		if (!isNativeReleased())
			saveBookmark0(getObjPtr(), bm.index, bm.toRecord());
	}

	void updateSelections(BookmarkItem bm) {
		if (!isNativeReleased())
			updateSelections0(getObjPtr(), bm.index);
	}

	long[] getElements(int index) {
		return isNativeReleased() ? null : getElements0(getObjPtr(), index);
	}

	String getElementMime(int index, long id) {
		return isNativeReleased() ? null : getElementMime0(getObjPtr(), index, id);
	}

	byte[] getElementData(int index, long id) {
		return isNativeReleased() ? null : getElementData0(getObjPtr(), index, id);
	}

	long setElement(int index, int type, long id, String mime, byte[] data) {
		return isNativeReleased() ? 0 : setElement0(getObjPtr(), index, type, id, mime, data);
	}

	private static native int getPaginations0(int doc);
	private static native int getPageCount0(int doc);
	private static native String getLocation0(int doc, int which);
	private static native String[] getAuthors0(int doc);
	private static native String[] getTOC0(int doc);
	private static native int[] getBookmarkIds0(int doc);
	private static native String[] getBookmark0(int doc, int index);
	private static native int newBookmark0(int doc, String anchor, String sel_start, String sel_end);
	private static native void saveBookmark0(int doc, int index, String[] rec);
	private static native void delBookmark0(int doc, int index);
	private static native void updateSelections0(int doc, int index);
	private static native long[] getElements0(int doc, int index);
	private static native String getElementMime0(int doc, int index, long id);
	private static native byte[] getElementData0(int doc, int index, long id);
	private static native long setElement0(int doc, int index, int type, long id, String mime, byte[] data);
}
