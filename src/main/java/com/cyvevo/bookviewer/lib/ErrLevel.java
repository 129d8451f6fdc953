/*
 * Three error severities, with a lookup by ordinal that turns any out-of-range number into ERROR.
 */
package com.cyvevo.bookviewer.lib;

public enum ErrLevel {
	INFO,
	WARNING,
	ERROR;

	private static final ErrLevel[] VALUES = values();

	/** Out-of-range levels count as errors. */
	public static ErrLevel valueOf(int ord) {
		return ord >= 0 && ord < VALUES.length ? VALUES[ord] : ERROR;
	}
}
