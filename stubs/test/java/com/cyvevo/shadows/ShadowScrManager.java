/*
 * Stand-in for the natives of com.cyvevo.bookviewer.lib.ScrManager: a ReaderEngine screen
 * manager, the book laid out into pages for one view. Positions are (section 0, page, offset
 * down the page); moving past a page's height goes on into the next pages.
 */
package com.cyvevo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.cyvevo.bookviewer.lib.ScrManager")
public class ShadowScrManager {

	private static ReaderEngine.Smgr smgr(int h) {
		Object o = ReaderEngine.get(h);
		return o instanceof ReaderEngine.Smgr ? (ReaderEngine.Smgr)o : null;
	}

	private static float[] pos(ReaderEngine.Smgr s, int scrn, int y) {
		return new float[] {scrn + (float)y / s.height, 0, scrn, 0, y};
	}

	@Implementation
	protected static int[] getInfo0(int h) {
		ReaderEngine.Smgr s = smgr(h);
		return new int[] {s.display_id, s.dmode, s.dscale, s.pagination(), s.width, s.height, s.col_width, s.multi ? 1 : 0};
	}

	@Implementation
	protected static float getScalePage0(int h) {
		return smgr(h).scale_page;
	}

	@Implementation
	protected static float getFontSize0(int h) {
		return smgr(h).font_size;
	}

	@Implementation
	protected static int[] getSheetSize0(int h, int sect, int scrn) {
		ReaderEngine.Smgr s = smgr(h);
		if (s == null || sect != 0 || scrn < 0 || scrn >= s.pages.size())
			return null;
		return s.sheet(scrn);
	}

	@Implementation
	protected static float[] getCurrPos0(int h) {
		ReaderEngine.Smgr s = smgr(h);
		return s == null || s.pages.isEmpty() ? null : pos(s, s.cur_scrn, s.cur_y);
	}

	@Implementation
	protected static void setCurrPos0(int h, int sect, int scrn, int x, int y) {
		ReaderEngine.Smgr s = smgr(h);
		if (s != null)
			s.setScreen(scrn, y);
	}

	@Implementation
	protected static float[] moveScreens0(int h, int sect, int scrn, int x, int y, int delta) {
		ReaderEngine.Smgr s = smgr(h);
		if (s == null || s.pages.isEmpty())
			return null;
		if (delta == 0) {
			while (y >= s.height && scrn < s.pages.size() - 1) {
				y -= s.height;
				scrn++;
			}
			if (y >= s.height)
				return null;
			return pos(s, scrn, Math.max(y, 0));
		}
		int to = Math.max(0, Math.min(s.pages.size() - 1, scrn + delta));
		if (s.multi && to % 2 != 0 && delta < 0)
			to--;
		if (s.multi && to % 2 != 0 && delta > 0 && Math.abs(delta) > 1)
			to--;
		return pos(s, to, 0);
	}

	@Implementation
	protected static int scrollBy0(int h, int dy) {
		ReaderEngine.Smgr s = smgr(h);
		if (s == null)
			return 0;
		int old = s.cur_scrn * s.height + s.cur_y;
		int now = Math.max(0, Math.min(s.maxScroll(), old + dy));
		s.cur_scrn = now / s.height;
		s.cur_y = now % s.height;
		return now - old;
	}

	@Implementation
	protected static long getSectionsOffs0(int h, int sect_from, int sect_to) {
		// one section holds the whole book
		return sect_from == sect_to ? 0 : Long.MAX_VALUE;
	}

	@Implementation
	protected static String getLocation0(int h, int sect, int scrn, int y) {
		ReaderEngine.Smgr s = smgr(h);
		if (s == null || scrn < 0 || scrn >= s.pages.size())
			return null;
		ReaderEngine.Page p = s.pages.get(scrn);
		int line = Math.max(0, Math.min(p.starts.length - 1, (y - s.margin) / s.line_h));
		return ReaderEngine.offsUri(p.starts.length == 0 ? 0 : p.starts[line]);
	}

	@Implementation
	protected static void requestScrPos0(int h, int r_id, String uri) {
		ReaderEngine.Smgr s = smgr(h);
		if (s == null)
			return;
		int[] at = s.resolve(uri);
		if (at == null)
			return;
		s.lib.call("requestScrPosCallback", h, r_id, at[0] + (float)at[1] / s.height, 0, at[0], 0, at[1]);
	}

	/** The reading position, the progress and the opened book are stored with the document. */
	@Implementation
	protected static void setPositionProps0(int h) {
		ReaderEngine.Smgr s = smgr(h);
		if (s == null || s.lib.doc == null)
			return;
		ReaderEngine.Doc doc = s.lib.doc;
		int c = s.charAtPos();
		doc.props.setProperty("doc.last_read_position", ReaderEngine.offsUri(c));
		int end = s.pages.get(Math.min(s.pages.size() - 1, s.cur_scrn + (s.multi ? 1 : 0))).end();
		float progress = doc.text.length() == 0 ? 0 : (float)end / doc.text.length();
		doc.props.setProperty("doc.read_progress", Float.toString(Math.min(progress, 1)));
		doc.saveProps();
	}

	@Implementation
	protected static void prepareScreens0(int h) {
		ReaderEngine.Smgr s = smgr(h);
		if (s != null)
			ReaderEngine.prepare(s);
	}

	@Implementation
	protected static int newSelection0(int h, int type, int sect, int scrn, int x, int y) {
		ReaderEngine.Smgr s = smgr(h);
		if (s == null)
			return 0;
		int c = s.charAt(scrn, x, y);
		if (c < 0)
			return 0;
		String text = s.lib.doc.text;
		if (!Character.isLetterOrDigit(text.charAt(c)))
			return 0;
		int a = c, b = c;
		while (a > 0 && Character.isLetterOrDigit(text.charAt(a - 1)))
			a--;
		while (b < text.length() && Character.isLetterOrDigit(text.charAt(b)))
			b++;
		ReaderEngine.Sel sel = new ReaderEngine.Sel(s, type, 0, a, b);
		sel.handle = ReaderEngine.put(sel);
		s.sels.add(sel);
		s.lib.call("addSelectionCallback", h, sel.handle);
		return sel.handle;
	}

	@Implementation
	protected static void selectText0(int h, int ssel) {
		ReaderEngine.Smgr s = smgr(h);
		if (s != null && ReaderEngine.isAlive(ssel))
			s.lib.call("notifyObjectChange", ReaderEngine.UI_OBJ_SELECTION, ssel, h);
	}

	@Implementation
	protected static float[] getColumns0(int h, int sect, int scrn) {
		ReaderEngine.Smgr s = smgr(h);
		if (s == null || scrn < 0 || scrn >= s.pages.size())
			return null;
		return s.columns(scrn);
	}

	@Implementation
	protected static String[] getLinkUris0(int h, int sect, int scrn) {
		// links are dropped with the markup
		return new String[0];
	}

	@Implementation
	protected static float[] getLinkRects0(int h, int sect, int scrn) {
		return new float[0];
	}
}
