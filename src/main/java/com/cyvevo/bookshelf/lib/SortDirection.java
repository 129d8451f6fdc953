package com.cyvevo.bookshelf.lib;

/**
 * The ordinal is what the native database receives.
 */
public enum SortDirection {
	ASC, DES
}
