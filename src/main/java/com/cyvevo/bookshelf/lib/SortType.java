package com.cyvevo.bookshelf.lib;

/**
 * What a sorting orders by. The ordinal is what the native database receives.
 */
public enum SortType {
	TITLE, AUTHOR, TIME_ADDED, TIME_OPENED
}
