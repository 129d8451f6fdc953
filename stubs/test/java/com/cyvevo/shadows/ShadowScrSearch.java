/*
 * Stand-in for the natives of com.cyvevo.bookviewer.lib.ScrSearch: a ReaderEngine search of the
 * book's text. Hits from the page the search started on count forward, earlier ones backward;
 * the hit shown is a search selection of the manager.
 */
package com.cyvevo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.cyvevo.bookviewer.lib.ScrSearch")
public class ShadowScrSearch {

	private static ReaderEngine.Srch srch(int h) {
		Object o = ReaderEngine.get(h);
		return o instanceof ReaderEngine.Srch ? (ReaderEngine.Srch)o : null;
	}

	@Implementation
	protected static int start0(int smgr, String pattern, boolean match_case) {
		Object o = ReaderEngine.get(smgr);
		if (!(o instanceof ReaderEngine.Smgr) || ((ReaderEngine.Smgr)o).lib.doc == null)
			return 0;
		ReaderEngine.Srch s = new ReaderEngine.Srch((ReaderEngine.Smgr)o, pattern, match_case);
		s.handle = ReaderEngine.put(s);
		return s.handle;
	}

	@Implementation
	protected static void resume0(int h) {
		ReaderEngine.Srch s = srch(h);
		if (s == null || s.finished)
			return;
		s.run();
		s.smgr.lib.call("notifyObjectChange", ReaderEngine.UI_OBJ_SEARCH, h, s.smgr.handle);
	}

	@Implementation
	protected static int[] getState0(int h) {
		ReaderEngine.Srch s = srch(h);
		return new int[] {s.fwd.size(), s.bak.size(), s.finished ? 1 : 0, s.sel_index};
	}

	@Implementation
	protected static String showHit0(int h, int idx) {
		ReaderEngine.Srch s = srch(h);
		if (s == null || idx == 0 || idx > s.fwd.size() || -idx > s.bak.size())
			return null;
		s.sel_index = idx;
		int c = s.hit(idx);
		if (s.shown != null) {
			s.shown.alive = false;
			s.smgr.sels.remove(s.shown);
		}
		ReaderEngine.Sel sel = new ReaderEngine.Sel(s.smgr, ReaderEngine.SEL_SEARCH, Math.abs(idx), c, c + s.pattern.length());
		sel.handle = ReaderEngine.put(sel);
		s.smgr.sels.add(sel);
		s.shown = sel;
		s.smgr.lib.call("addSelectionCallback", s.smgr.handle, sel.handle);
		return ReaderEngine.offsUri(c);
	}
}
