/*
 * Stand-in for the natives of com.cyvevo.bookviewer.lib.Document: the ReaderEngine document, its
 * page count in the primary view's layout, its authors and table of contents, and its bookmarks
 * with their notes and pictures, kept in the document's property file.
 */
package com.cyvevo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric swaps these methods in for the Document class's own in tests, and they work on
 * in-memory ReaderEngine state looked up by the handle rather than on native code. Bookmarks are
 * string records keyed by id, each with its list of typed elements, and saving or deleting writes
 * the document's property file. An unknown handle mostly gives 0, an empty array or null, or the
 * call does nothing.
 */
@Implements(className = "com.cyvevo.bookviewer.lib.Document")
public class ShadowDocument {

	private static ReaderEngine.Doc doc(int h) {
		Object o = ReaderEngine.get(h);
		return o instanceof ReaderEngine.Doc ? (ReaderEngine.Doc)o : null;
	}

	@Implementation
	protected static int getPaginations0(int h) {
		ReaderEngine.Doc d = doc(h);
		// a PDF's fixed pages; reflowed text: screens, or one flow when scrolled
		if (d != null && d.book.pdf != null)
			return 1 << ReaderEngine.PG_PAGINATED;
		return 1 << ReaderEngine.PG_SCREENED | 1 << ReaderEngine.PG_FLOW;
	}

	@Implementation
	protected static int getPageCount0(int h) {
		ReaderEngine.Doc d = doc(h);
		ReaderEngine.Smgr s = d == null ? null : d.primary();
		return s == null ? 0 : s.pages.size();
	}

	@Implementation
	protected static String getLocation0(int h, int which) {
		ReaderEngine.Doc d = doc(h);
		if (d == null)
			return null;
		return ReaderEngine.offsUri(which == 0 ? 0 : Math.max(0, d.text.length() - 1));
	}

	@Implementation
	protected static String[] getAuthors0(int h) {
		ReaderEngine.Doc d = doc(h);
		return d == null ? new String[0] : d.book.authors.toArray(new String[0]);
	}

	/** Entries as "level TAB uri TAB page TAB title", pages of the primary layout. */
	@Implementation
	protected static String[] getTOC0(int h) {
		ReaderEngine.Doc d = doc(h);
		if (d == null)
			return null;
		ReaderEngine.Smgr s = d.primary();
		List<String> res = new ArrayList<String>();
		for (ReaderBook.TocEntry e : d.book.toc)
			res.add(e.level + "\t" + ReaderEngine.offsUri(e.offset) + "\t" + (s == null ? 0 : s.pageOf(e.offset)) + "\t" + e.title);
		return res.toArray(new String[res.size()]);
	}

	@Implementation
	protected static int[] getBookmarkIds0(int h) {
		ReaderEngine.Doc d = doc(h);
		if (d == null)
			return new int[0];
		int[] res = new int[d.bookmarks.size()];
		int i = 0;
		for (int id : d.bookmarks.keySet())
			res[i++] = id;
		return res;
	}

	@Implementation
	protected static String[] getBookmark0(int h, int index) {
		ReaderEngine.Doc d = doc(h);
		String[] rec = d == null ? null : d.bookmarks.get(index);
		return rec == null ? null : rec.clone();
	}

	@Implementation
	protected static int newBookmark0(int h, String anchor, String sel_start, String sel_end) {
		ReaderEngine.Doc d = doc(h);
		if (d == null)
			return 0;
		int id = d.next_bookmark++;
		String[] rec = {anchor == null ? "" : anchor, sel_start == null ? "" : sel_start, sel_end == null ? "" : sel_end,
				"", "0", "false", Long.toString(System.currentTimeMillis()), "false"};
		d.bookmarks.put(id, rec);
		return id;
	}

	@Implementation
	protected static void saveBookmark0(int h, int index, String[] rec) {
		ReaderEngine.Doc d = doc(h);
		if (d == null || rec == null || rec.length < 8)
			return;
		d.bookmarks.put(index, rec.clone());
		d.saveProps();
	}

	@Implementation
	protected static void delBookmark0(int h, int index) {
		ReaderEngine.Doc d = doc(h);
		if (d == null)
			return;
		d.bookmarks.remove(index);
		d.elements.remove(index);
		d.saveProps();
	}

	/** Redraws the bookmark on every manager: refreshed, shown, or dropped when gone. */
	@Implementation
	protected static void updateSelections0(int h, int index) {
		ReaderEngine.Doc d = doc(h);
		if (d == null)
			return;
		String[] rec = d.bookmarks.get(index);
		boolean gone = rec == null || Boolean.parseBoolean(rec[ReaderEngine.F_DELETED]);
		for (ReaderEngine.Smgr s : new ArrayList<ReaderEngine.Smgr>(d.lib.smgrs)) {
			ReaderEngine.Sel found = null;
			for (ReaderEngine.Sel sel : s.sels)
				if (sel.type == ReaderEngine.SEL_BOOKMARK && sel.index == index && sel.alive)
					found = sel;
			if (found != null && gone) {
				found.alive = false;
			} else if (found != null) {
				int a = ReaderEngine.uriOffset(rec[ReaderEngine.F_START]);
				int b = ReaderEngine.uriOffset(rec[ReaderEngine.F_STOP]);
				if (a >= 0) {
					found.start = a;
					found.end = Math.max(a, b);
				}
				d.lib.call("notifyObjectChange", ReaderEngine.UI_OBJ_SELECTION, found.handle, s.handle);
			} else if (!gone) {
				ReaderEngine.showBookmark(s, index, rec);
			}
		}
	}

	/** Pairs of (type, id) of the bookmark's elements. */
	@Implementation
	protected static long[] getElements0(int h, int index) {
		ReaderEngine.Doc d = doc(h);
		List<ReaderEngine.Element> els = d == null ? null : d.elements.get(index);
		if (els == null)
			return new long[0];
		long[] res = new long[els.size() * 2];
		for (int i = 0; i < els.size(); i++) {
			res[2 * i] = els.get(i).type;
			res[2 * i + 1] = els.get(i).id;
		}
		return res;
	}

	private static ReaderEngine.Element element(int h, int index, long id) {
		ReaderEngine.Doc d = doc(h);
		List<ReaderEngine.Element> els = d == null ? null : d.elements.get(index);
		if (els != null)
			for (ReaderEngine.Element e : els)
				if (e.id == id)
					return e;
		return null;
	}

	@Implementation
	protected static String getElementMime0(int h, int index, long id) {
		ReaderEngine.Element e = element(h, index, id);
		return e == null ? null : e.mime;
	}

	@Implementation
	protected static byte[] getElementData0(int h, int index, long id) {
		ReaderEngine.Element e = element(h, index, id);
		return e == null ? null : e.data;
	}

	/**
	 * Stores (or with null data removes) an element, at once in the document's property file; a
	 * new one when id is 0. Returns its id.
	 */
	@Implementation
	protected static long setElement0(int h, int index, int type, long id, String mime, byte[] data) {
		ReaderEngine.Doc d = doc(h);
		if (d == null)
			return 0;
		List<ReaderEngine.Element> els = d.elements.get(index);
		if (els == null)
			d.elements.put(index, els = new ArrayList<ReaderEngine.Element>());
		int at = els.size();
		for (int i = 0; i < els.size(); i++)
			if (els.get(i).id == id) {
				at = i;
				els.remove(i);
				break;
			}
		long nid = 0;
		if (data != null) {
			nid = id != 0 ? id : d.next_element++;
			els.add(at, new ReaderEngine.Element(type, nid, mime, data));
		} else if (els.isEmpty()) {
			d.elements.remove(index);
		}
		d.saveProps();
		return nid;
	}
}
