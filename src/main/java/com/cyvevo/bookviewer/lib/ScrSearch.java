package com.cyvevo.bookviewer.lib;

/**
 * A search on a screen manager. Hits after the start position count forward (indices 1, 2, ...),
 * hits before it backward (-1, -2, ...); index 0 means no hit shown. The engine searches in steps
 * and reports progress through notifyObjectChange.
 */
public final class ScrSearch extends NativeHandleWrapper {
	public final ScrManager smgr;
	public final String pattern;
	private int sel_index;
	private int fwd_count;
	private int bak_count;
	private boolean finished;

	private ScrSearch(int handle, ScrManager smgr, String pattern) {
		super(handle);
		this.smgr = smgr;
		this.pattern = pattern;
	}

	/** Starts searching pattern from the current position and makes it the manager's search. */
	public static ScrSearch startSearch(ScrManager smgr, String pattern, boolean match_case) {
		if (smgr == null || pattern == null || pattern.length() == 0)
			return null;
		int ptr = start0(smgr.getObjPtr(), pattern, match_case);
		if (ptr == 0)
			return null;
		ScrSearch srch = new ScrSearch(ptr, smgr, pattern);
		smgr.setScrSearch(srch);
		resume0(ptr);
		return srch;
	}

	/** Reads the counts and state back from the engine. */
	public void update() {
		int ptr = getObjPtr();
		if (ptr == 0)
			return;
		int[] st = getState0(ptr);
		fwd_count = st[0];
		bak_count = st[1];
		finished = st[2] != 0;
		sel_index = st[3];
	}

	public boolean isFinished() {
		return finished;
	}

	public int getSelectionIndex() {
		return sel_index;
	}

	public int getForwardCount() {
		return fwd_count;
	}

	public int getBackwardCount() {
		return bak_count;
	}

	/** Shows the next hit (towards the end of the book) and goes to it. */
	public void showNextSelection() {
		showSelection(sel_index == -1 ? 1 : sel_index + 1);
	}

	public void showPrevSelection() {
		showSelection(sel_index == 1 ? -1 : sel_index - 1);
	}

	private void showSelection(int idx) {
		if (idx > fwd_count || -idx > bak_count || isNativeReleased())
			return;
		String uri = showHit0(getObjPtr(), idx);
		update();
		if (uri != null)
			smgr.scrollToUri(uri, false);
	}

	/** Lets the engine look for more hits. */
	public void searchResume() {
		if (!isNativeReleased() && !finished)
			resume0(getObjPtr());
	}

	private static native int start0(int smgr, String pattern, boolean match_case);
	private static native void resume0(int srch);
	private static native int[] getState0(int srch);
	private static native String showHit0(int srch, int idx);
}
