package com.cyvevo.bookshelf.lib;

/**
 * The tags of a book that the database stores. The native ordinal, not the Java ordinal, is what
 * setTag sends; the constant name is what scan bundles carry.
 */
public enum BookTags {
	TAG_TITLE(1),
	TAG_AUTHORS(2),
	TAG_ANNOTATION(3),
	TAG_PUBLISHER(4),
	TAG_IS_FAVORITE(5),
	TAG_TIME_OPENED(6),
	TAG_HIDE(7),
	TAG_ERRORS(8),
	TAG_COMPLETE(9);

	private final int mNativeOrdinal;

	BookTags(int nativeOrdinal) {
		mNativeOrdinal = nativeOrdinal;
	}

	public int getNativeOrdinal() {
		return mNativeOrdinal;
	}
}
