package com.cyvevo.bookviewer.lib;

/**
 * A position on a screen manager: the visual page (fractional within it), the section and screen
 * the engine laid out, and the offset inside that screen.
 */
public final class ScrPos {
	public final int smgr_id;
	public final int r_id;
	private final float page;
	private final int sect;
	private final int scrn;
	private final int x;
	private final int y;

	public ScrPos(ScrManager smgr, int r_id, float page, int sect, int scrn, int x, int y) {
		this.smgr_id = smgr == null ? 0 : smgr.smgr_id;
		this.r_id = r_id;
		this.page = page;
		this.sect = sect;
		this.scrn = scrn;
		this.x = x;
		this.y = y;
	}

	public int getPageNo() {
		return (int)page;
	}

	public float getPage() {
		return page;
	}

	public int getSectNo() {
		return sect;
	}

	public int getScreNo() {
		return scrn;
	}

	public int getXoffs() {
		return x;
	}

	public int getYoffs() {
		return y;
	}

	public boolean samePlace(ScrPos p) {
		return p != null && p.sect == sect && p.scrn == scrn && p.x == x && p.y == y;
	}

	@Override
	public String toString() {
		return "ScrPos[page=" + page + "; sect=" + sect + "; scrn=" + scrn + "; offs=" + x + ":" + y + "]";
	}
}
