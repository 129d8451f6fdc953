package com.cyvevo.bookviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A book surface that renders the book into a back buffer of the view's size (16-bit unless true
 * colour is asked for) and shows the buffer. The book is rendered again only when a render or an
 * invalidate was requested; other redraws of the view reuse the buffer.
 */
public final class BookSurface565 extends BookSurfaceView {

	private Bitmap back_buffer;
	private Canvas back_canvas;
	private volatile boolean dirty = true;

	private BookSurface565(ReaderFrame frame, int format) {
		super(frame, format);
	}

	public static BookSurface create(ReaderFrame frame, int format) {
		return new BookSurface565(frame, format);
	}

	@Override
	public void requestRender() {
		dirty = true;
		super.requestRender();
	}

	@Override
	public void requestRenderIn(int millis, boolean post) {
		dirty = true;
		super.requestRenderIn(millis, post);
	}

	@Override
	public void invalidate() {
		dirty = true;
		super.invalidate();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (back_buffer != null) {
			back_buffer.recycle();
			back_buffer = null;
			back_canvas = null;
		}
		dirty = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0)
			return;
		if (back_buffer == null || back_buffer.getWidth() != w || back_buffer.getHeight() != h) {
			if (back_buffer != null)
				back_buffer.recycle();
			back_buffer = Bitmap.createBitmap(w, h, bitmapConfig());
			back_canvas = new Canvas(back_buffer);
			dirty = true;
		}
		if (dirty || frame.hasPageTransions()) {
			dirty = false;
			super.onDraw(back_canvas);
		}
		canvas.drawBitmap(back_buffer, 0, 0, null);
	}
}
