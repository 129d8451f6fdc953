package com.cyvevo.bookviewer.lib;

/**
 * Kinds of screen selections. The ordinal is the top byte of a selection key (see
 * ScrSelection.getKey) and is sent by the engine.
 */
public enum SelectionType {
	GENERIC,
	BOOKMARK,
	SEARCH,
	TTS;

	public static final SelectionType[] VALUES = values();
}
