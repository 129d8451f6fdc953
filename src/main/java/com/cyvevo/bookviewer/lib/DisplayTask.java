package com.cyvevo.bookviewer.lib;

/** Engine tasks whose busy level is reported through setBusyStatusCallback (by ordinal). */
public enum DisplayTask {
	DT_OPEN,
	DT_FORMAT,
	DT_RENDER,
	DT_SEARCH;

	public static final DisplayTask[] VALUES = values();

	public volatile int busy_level;
	public volatile int progress;
}
