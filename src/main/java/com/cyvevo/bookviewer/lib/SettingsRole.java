package com.cyvevo.bookviewer.lib;

/** Settings groups saved by saveSettings0; the engine takes the ordinal. */
public enum SettingsRole {
	SET_APP,
	SET_PRF,
	SET_LIB,
	SET_DOC
}
