package com.cyvevo.bookviewer;

import android.graphics.Bitmap;

/**
 * Plain stand-in for the e-ink cover display some devices carry. This machine has no such
 * display, so it is never accessible and shows nothing of what the reader gives it.
 */
public final class CoverMonitor {

	/** True when the device has a cover display to show pages on. */
	public static boolean isAccessible() {
		return false;
	}

	public void coverMonitorOn(int rotation) {
	}

	public void coverMonitorOff() {
	}

	public void showImage(Bitmap bitmap) {
	}
}
