package com.cyvevo.bookshelf.lib;

/**
 * How a filter compares. The ordinal is what the native database receives.
 */
public enum FilterOp {
	MATCHES
}
