package com.cyvevo.bookshelf.lib;

/**
 * What a filter tests. The ordinal is what the native database receives.
 */
public enum FilterType {
	DIRECTORY, FAVORITE, WAS_OPEND
}
