package com.cyvevo.bookviewer.lib;

/**
 * A selection on a screen manager (a user selection, a bookmark highlight, a search hit or the
 * text being spoken). coords holds six ints a rect: section, screen, left, top, width, height, in
 * page coordinates. The drawer keeps the rects it drew in drects and, after the frame, in frects
 * (four floats a rect, view coordinates); irects is the bookmark icon's rect.
 */
public final class ScrSelection extends NativeHandleWrapper {
	public final int smgr_id;
	public final SelectionType type;
	private final int index;
	public int[] coords = new int[0];
	public int[] anchor;
	public float[] drects;
	public float[] frects;
	public float[] irects;
	public BookmarkColor color;
	public BookmarkIcon icon;
	public boolean border;
	public boolean is_mark;
	public volatile boolean is_deleted;
	public volatile boolean is_visible;
	public boolean tmp_not_drawn;
	private String text;
	private String start_uri;
	private String stop_uri;
	private String anchor_uri;

	ScrSelection(int handle, ScrManager smgr) {
		super(handle);
		this.smgr_id = smgr.smgr_id;
		int[] info = getInfo0(handle);
		type = SelectionType.VALUES[info[0]];
		index = info[1];
		update();
	}

	public int getIndex() {
		return index;
	}

	/** Key of the selection: the type ordinal in the top byte, the index below. */
	public int getKey() {
		return type.ordinal() << 24 | index;
	}

	/** Reads the selection's rects, text, ends and bookmark look back from the engine. */
	public void update() {
		int ptr = getObjPtr();
		if (ptr == 0)
			return;
		int[] c = getCoords0(ptr);
		coords = c == null ? new int[0] : c;
		anchor = getAnchor0(ptr);
		int[] info = getInfo0(ptr);
		color = info[2] < 0 ? null : BookmarkColor.VALUES[info[2]];
		icon = info[3] < 0 ? null : BookmarkIcon.VALUES[info[3]];
		is_mark = info[4] != 0;
		border = info[5] != 0;
		text = getText0(ptr);
		start_uri = getUri0(ptr, 0);
		stop_uri = getUri0(ptr, 1);
		anchor_uri = getUri0(ptr, 2);
	}

	public String getText() {
		return text;
	}

	public String getStartUri() {
		return start_uri;
	}

	public String getStopUri() {
		return stop_uri;
	}

	public String getAnchorUri() {
		return anchor_uri;
	}

	public void setStartPos(ScrCoords coords) {
		if (coords != null && !isNativeReleased())
			setPos0(getObjPtr(), 0, coords.getSectNo(), coords.getScreNo(), coords.getXoffs(), coords.getYoffs());
	}

	public void setEndPos(ScrCoords coords) {
		if (coords != null && !isNativeReleased())
			setPos0(getObjPtr(), 1, coords.getSectNo(), coords.getScreNo(), coords.getXoffs(), coords.getYoffs());
	}

	@Override
	public void release() {
		ScrManager smgr = com.cyvevo.bookviewer.ReaderContext.findScrManager(smgr_id);
		if (smgr != null)
			smgr.removeSelection(this);
		super.release();
	}

	private static native int[] getInfo0(int ssel);
	private static native int[] getCoords0(int ssel);
	private static native int[] getAnchor0(int ssel);
	private static native String getText0(int ssel);
	private static native String getUri0(int ssel, int which);
	private static native void setPos0(int ssel, int which, int sect, int scrn, int x, int y);
}
