package com.cyvevo.bookviewer.lib;

/** Page scales of a screen manager; the engine takes the ordinal. */
public enum DisplayScale {
	DEFAULT,
	ORIGINAL,
	FIT_WIDTH,
	FIT_HEIGHT,
	FIT_PAGE
}
