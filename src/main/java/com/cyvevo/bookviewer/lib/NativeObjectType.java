package com.cyvevo.bookviewer.lib;

/** Kinds of engine objects reported by notifyObjectChange; the engine sends the ordinal. */
public enum NativeObjectType {
	UI_OBJ_NONE,
	UI_OBJ_SELECTION,
	UI_OBJ_SEARCH;

	public static final NativeObjectType[] VALUES = values();
}
