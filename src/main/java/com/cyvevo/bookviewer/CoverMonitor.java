package com.cyvevo.bookviewer;

import android.graphics.Bitmap;

/**
 * Plain stand-in for the e-ink cover display some devices carry. This machine has no such
 * display, so it is never accessible; the monitor only keeps the state the reader gives it.
 */
public final class CoverMonitor {
	private boolean on;
	private int rotation;
	private Bitmap image;

	/** True when the device has a cover display to show pages on. */
	public static boolean isAccessible() {
		return false;
	}

	public void coverMonitorOn(int rotation) {
		on = true;
		this.rotation = rotation;
	}

	public void coverMonitorOff() {
		on = false;
		image = null;
	}

	public void showImage(Bitmap bitmap) {
		if (on)
			image = bitmap;
	}
}
