package com.cyvevo.bookviewer.lib;

/** A point in page coordinates: section, screen and the offset inside that screen. */
public final class ScrCoords {
	private final int sect;
	private final int scrn;
	private final int x;
	private final int y;

	public ScrCoords(int sect, int scrn, int x, int y) {
		this.sect = sect;
		this.scrn = scrn;
		this.x = x;
		this.y = y;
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

	@Override
	public String toString() {
		return "ScrCoords[sect=" + sect + "; scrn=" + scrn + "; offs=" + x + ":" + y + "]";
	}
}
