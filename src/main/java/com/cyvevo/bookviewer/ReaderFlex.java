package com.cyvevo.bookviewer;

/**
 * Plain stand-in for the companion e-reader a book can be sent to. There is none on this machine,
 * so it is never accessible and ReaderContext holds no instance.
 */
public final class ReaderFlex {

	public static boolean isAccessible() {
		return false;
	}

	/** Asks the companion reader to open path at location loc. */
	public void openBook(String path, String loc) {
		throw new IllegalStateException("No companion reader");
	}
}
