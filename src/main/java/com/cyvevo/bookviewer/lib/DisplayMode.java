package com.cyvevo.bookviewer.lib;

import java.util.Locale;

/** Display modes of a screen manager; the engine takes the ordinal. */
public enum DisplayMode {
	DEFAULT,
	PAGE,
	SCREEN,
	BOOK,
	SCROLL;

	/** Takes the lower-case names used by properties ("screen", "book", "scroll"). */
	public static DisplayMode valueOfString(String name) {
		return valueOf(name.trim().toUpperCase(Locale.ENGLISH));
	}
}
