/*
 * Stand-in for the natives of com.cyvevo.bookviewer.lib.ScrSelection: a ReaderEngine selection, a
 * range of the book's characters shown as rects of the lines it covers on its manager's pages.
 */
package com.cyvevo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.cyvevo.bookviewer.lib.ScrSelection")
public class ShadowScrSelection {

	private static ReaderEngine.Sel sel(int h) {
		Object o = ReaderEngine.get(h);
		return o instanceof ReaderEngine.Sel ? (ReaderEngine.Sel)o : null;
	}

	/** type, index, colour, icon, page mark, border; -1 where the selection has none. */
	@Implementation
	protected static int[] getInfo0(int h) {
		ReaderEngine.Sel s = sel(h);
		String[] bm = s.bookmark();
		int color = -1, icon = -1, mark = 0;
		if (bm != null) {
			color = (int)ReaderEngine.Smgr.parse(bm[ReaderEngine.F_COLOR], 0);
			mark = Boolean.parseBoolean(bm[ReaderEngine.F_MARK]) ? 1 : 0;
			// a bookmark with a note or picture shows the note icon
			icon = s.smgr.lib.doc.elements.containsKey(s.index) ? 2 : 0;
		}
		return new int[] {s.type, s.index, color, icon, mark, s.type == ReaderEngine.SEL_SEARCH ? 1 : 0};
	}

	@Implementation
	protected static int[] getCoords0(int h) {
		ReaderEngine.Sel s = sel(h);
		return s == null ? new int[0] : s.smgr.rects(s.start, s.end);
	}

	@Implementation
	protected static int[] getAnchor0(int h) {
		ReaderEngine.Sel s = sel(h);
		return s == null ? null : s.smgr.pointOf(s.start);
	}

	@Implementation
	protected static String getText0(int h) {
		ReaderEngine.Sel s = sel(h);
		if (s == null || s.smgr.lib.doc == null)
			return null;
		String text = s.smgr.lib.doc.text;
		return text.substring(Math.min(s.start, text.length()), Math.min(s.end, text.length()));
	}

	/** which: 0 start, 1 stop (after the last character), 2 anchor. */
	@Implementation
	protected static String getUri0(int h, int which) {
		ReaderEngine.Sel s = sel(h);
		if (s == null)
			return null;
		return ReaderEngine.offsUri(which == 1 ? s.end : s.start);
	}

	/** Moves the start (which 0) or the end (1) to the character at the point; ends swap if crossed. */
	@Implementation
	protected static void setPos0(int h, int which, int sect, int scrn, int x, int y) {
		ReaderEngine.Sel s = sel(h);
		if (s == null)
			return;
		int c = s.smgr.charAt(scrn, x, y);
		if (c < 0)
			return;
		if (which == 0)
			s.start = c;
		else
			s.end = c + 1;
		if (s.end < s.start) {
			int t = s.start;
			s.start = s.end - 1;
			s.end = t + 1;
		}
	}
}
