package com.cyvevo.bookviewer.lib;

/** Builds the first view state of a newly created screen view. */
public interface ScrViewInitializer<T> {
	T initialize(ScrView rw);
}
