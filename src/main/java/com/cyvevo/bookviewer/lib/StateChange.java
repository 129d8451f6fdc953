package com.cyvevo.bookviewer.lib;

/** State changes the engine reports through notifyStateChange; the engine sends the ordinal. */
public enum StateChange {
	SC_OK,
	SC_EXT_LIB_START,
	SC_EXT_LIB_STOP,
	SC_READER_LIB_STOP,
	SC_DOCUMENT_LOADED,
	SC_DOCUMENT_CLOSED,
	SC_TOC_CHANGED,
	SC_SCTRL_ALL_VIS_DRAWN;

	public static final StateChange[] VALUES = values();
}
