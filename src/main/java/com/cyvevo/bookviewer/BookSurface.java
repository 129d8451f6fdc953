package com.cyvevo.bookviewer;

import android.graphics.Bitmap;

import com.cyvevo.bookviewer.lib.ScrImage;

/**
 * The surface the reader frame draws the book on. Drawing runs on the surface's render thread;
 * view states and page images are touched there only (queueEvent runs code on it).
 */
public interface BookSurface {
	/** Bitmap formats a surface may use, passed to the engine as its colour depth. */
	int FORMAT_RGB_565 = 2;
	int FORMAT_RGBA_8888_GL = 3;
	int FORMAT_ARGB_8888 = 4;

	void onPause();

	void onResume();

	/** Keeps redrawing at fps while transitions run, and times frames more after; 0 stops. */
	void setRenderFPS(int fps, int times);

	int getDisplayFormat();

	void requestRender();

	void requestRenderIn(int millis, boolean post);

	void queueEvent(Runnable r);

	Thread getRenderThread();

	/** Has the engine draw the image's pixels into a bitmap kept as its surface data. */
	void loadSurfaceData(ScrImage img);

	void freeSurfaceData(ScrImage img);

	/** Draws the book once more into a new bitmap of the frame's size; null when it cannot. */
	Bitmap takeScreenshot(long timeout_millis);
}
