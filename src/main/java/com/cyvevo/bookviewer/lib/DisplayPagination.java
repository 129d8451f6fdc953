package com.cyvevo.bookviewer.lib;

/** How a document is laid out: fixed pages, reflowed screens, or one flow; the engine sends the ordinal. */
public enum DisplayPagination {
	PAGINATED,
	SCREENED,
	FLOW;

	public static final DisplayPagination[] VALUES = values();
}
