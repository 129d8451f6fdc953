package com.cyvevo.bookviewer.lib;

public enum ErrSource {
	READER,
	DOCUMENT,
	ADOBE_RMSDK,
	PBDRM;

	private static final ErrSource[] VALUES = values();

	/** Out-of-range sources count as the reader's own. */
	public static ErrSource valueOf(int ord) {
		return ord >= 0 && ord < VALUES.length ? VALUES[ord] : READER;
	}
}
