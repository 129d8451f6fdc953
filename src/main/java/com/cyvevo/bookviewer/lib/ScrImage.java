package com.cyvevo.bookviewer.lib;

import android.graphics.Bitmap;

/**
 * A rendered piece of a screen: which section and screen it belongs to, its rect in page
 * coordinates, and flags (bit 0: wanted now, bit 2: drawn in the previous frame, bit 3: drawn in
 * this frame, bit 8: load or free by bit 0 alone). The surface keeps the pixels as surface data.
 */
public final class ScrImage extends NativeHandleWrapper {
	public final ScrManager smgr;
	public final int secno;
	public final int scrno;
	public final int ix;
	public final int iy;
	public final int iw;
	public final int ih;
	public volatile int flags;
	private Object surface_data;

	ScrImage(int handle, ScrManager smgr) {
		super(handle);
		this.smgr = smgr;
		int[] info = getInfo0(handle);
		secno = info[0];
		scrno = info[1];
		ix = info[2];
		iy = info[3];
		iw = info[4];
		ih = info[5];
		flags = info[6];
	}

	public Object getSurfaceData() {
		return surface_data;
	}

	public void setSurfaceData(Object data) {
		surface_data = data;
	}

	/** True while the engine wants the image kept for screens near the current one. */
	public boolean needSurfaceData() {
		return !isNativeReleased() && isNeeded0(getObjPtr());
	}

	/** Has the engine draw the image's pixels into bitmap (of iw by ih). */
	public boolean render(Bitmap bitmap) {
		return !isNativeReleased() && render0(getObjPtr(), bitmap);
	}

	@Override
	public void release() {
		smgr.removeScrImage(this);
		super.release();
	}

	@Override
	public String toString() {
		return "ScrImage[" + secno + ":" + scrno + " at " + ix + "," + iy + " " + iw + "x" + ih + "]";
	}

	private static native int[] getInfo0(int simg);
	private static native boolean isNeeded0(int simg);
	private static native boolean render0(int simg, Bitmap bitmap);
}
