/*
 * Renders the book through the ordinary Android view pipeline. Render requests become
 * invalidations, and onDraw clears the canvas to the background colour. It then hands CanvasDrawer
 * to the frame's drawBook and may schedule another frame. CanvasDrawer turns the frame's draw
 * calls into Canvas calls, and pairs every canvas save with an entry on the inherited matrix or
 * clip stack so the frame can read the absolute transform and the current clip. loadSurfaceData
 * renders page images into bitmaps, freeSurfaceData recycles them, and takeScreenshot runs the
 * same renderBook path on an offscreen bitmap.
 */
package com.cyvevo.bookviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.ScrImage;

/**
 * A book surface drawn on the UI thread, straight into the view's canvas. Page images are kept
 * as bitmaps in the surface's format.
 */
public class BookSurfaceView extends View implements BookSurface {

	/**
	 * Log tag for the drawing errors caught in onDraw.
	 */
	private static final String TAG = "PBRD SURF";

	/** Draws the book's parts on a Canvas. */
	public static class CanvasDrawer extends DrawWrapper {
		/**
		 * Set by setCanvas at the start of each frame; every draw method writes to it, so none may
		 * run before setCanvas.
		 */
		private Canvas canvas;
		/**
		 * Shared by all the shape and text methods, each of which sets its own style and colour
		 * first, because the previous call leaves its settings behind.
		 */
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint bmp_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		/**
		 * Scratch objects reused on every call so drawing allocates nothing per stroke or clip.
		 */
		private final Path path = new Path();
		private final RectF rect = new RectF();

		public CanvasDrawer(ReaderFrame frame) {
			super(frame);
		}

		/** Starts a frame on canvas with no matrix or clip pushed. */
		public void setCanvas(Canvas canvas) {
			// Pops whatever an earlier frame left pushed, for example when drawBook threw before
			// popping: the bottom matrix stays as the base and every clip goes.
			this.canvas = canvas;
			while (matrices.size() > 1)
				popMatrixInternal();
			while (!cliprects.isEmpty())
				popClipRectInternal();
			// takeScreenshot reads page_drawn after each pass, so it has to start false for every
			// frame.
			page_drawn = false;
		}

		@Override
		public boolean drawScrTileImage(ScrImage srcimage, int draw_flags) {
			// A tile is drawn exactly like a full image, unscaled at its own ix, iy.
			return drawScrFullImage(srcimage, draw_flags);
		}

		@Override
		public boolean drawScrFullImage(ScrImage srcimage, int draw_flags) {
			Object data = srcimage.getSurfaceData();
			// No bitmap, or one already recycled by freeSurfaceData, returns false so the caller
			// knows nothing was drawn.
			if (!(data instanceof Bitmap) || ((Bitmap)data).isRecycled())
				return false;
			canvas.drawBitmap((Bitmap)data, srcimage.ix, srcimage.iy, bmp_paint);
			return true;
		}

		@Override
		public void drawRect(RectF coord, int argbcolor) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(argbcolor);
			canvas.drawRect(coord, paint);
		}

		@Override
		public void drawRects(float[] rects, int stroke_index, int stroke_count) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(slkt_stroke_width);
			paint.setColor(is_theme_dark ? Color.LTGRAY : Color.DKGRAY);
			// Draws strokes stroke_index through stroke_index+stroke_count-1, each taking four
			// floats l, t, r, b, and stops early if the array runs short; e.g. index 1, count 2,
			// length 8 draws floats 4..7, then i=2 needs float 11 and ends.
			for (int i = stroke_index; i < stroke_index + stroke_count && 4*i+3 < rects.length; i++)
				canvas.drawRect(rects[4*i], rects[4*i+1], rects[4*i+2], rects[4*i+3], paint);
		}

		@Override
		public void drawPageBorders(int sect_color, int page_color) {
			// Outlines the top clip rect as stored by pushClipRect; with no clip pushed there is
			// nothing to outline.
			if (cliprects.isEmpty())
				return;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(page_color);
			canvas.drawRect(cliprects.peek(), paint);
		}

		@Override
		public void drawBookBinding(int start_pno, int end_pno, int total_pcnt, int spread_width) {
			// The spine sits halfway across the spread from the screen's left edge; e.g. left 0
			// and spread_width 1200 give x = 600, drawn from the top to the bottom of the screen.
			float x = frame.full_scrn_rect.left + spread_width / 2f;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(is_theme_dark ? 0xff505050 : 0xffc0c0c0);
			canvas.drawLine(x, frame.full_scrn_rect.top, x, frame.full_scrn_rect.bottom, paint);
		}

		@Override
		public void drawBusyImage(String name, int x, int y) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(is_theme_dark ? Color.LTGRAY : Color.DKGRAY);
			paint.setTextAlign(Paint.Align.CENTER);
			// Text is 4 mm tall, converted to pixels by the frame.
			paint.setTextSize(frame.mmToPixels(4));
			canvas.drawText(name, x / 2f, y / 2f, paint);
		}

		@Override
		public void drawStroke(int count, float[] xs, float[] ys, int color, float stroke_width) {
			// Fewer than two points make no segment, so nothing is drawn; the shared path is reset
			// so no earlier stroke is redrawn.
			if (count < 2)
				return;
			path.reset();
			path.moveTo(xs[0], ys[0]);
			for (int i = 1; i < count; i++)
				path.lineTo(xs[i], ys[i]);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(stroke_width);
			paint.setColor(color);
			canvas.drawPath(path, paint);
		}

		/** Draws the status bar bitmap at y (the frame passes its top); unchanged needs no rebuild. */
		@Override
		public void drawStatusAndProgress(Bitmap bm4messages, int percent, boolean showTimeInToc) {
			if (bm4messages != null)
				canvas.drawBitmap(bm4messages, 0, percent, bmp_paint);
		}

		/** Dims the frame outside the rect (l, t, r, b) and outlines it with a dashed line. */
		@Override
		public void drawCropStrokes(float maxw, float maxh, float leftmargin, float topmargin, boolean is_cmark_visible) {
			// The four parameters are read, in order, as the left, top, right and bottom of the
			// kept rect.
			float l = maxw, t = maxh, r = leftmargin, b = topmargin;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x60000000);
			float w = frame.getWidth(), h = frame.getHeight();
			// Four bands that never overlap, so the dimming is even: full width above t and below
			// b, then side strips between t and b; e.g. w=1000, h=800, l=100, t=50, r=900, b=750
			// gives y 0..50, y 750..800, x 0..100 and x 900..1000.
			canvas.drawRect(0, 0, w, t, paint);
			canvas.drawRect(0, b, w, h, paint);
			canvas.drawRect(0, t, l, b, paint);
			canvas.drawRect(r, t, w, b, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(slkt_stroke_width);
			paint.setColor(0xffd80015);
			// Dashes four stroke widths long with gaps of two.
			paint.setPathEffect(new DashPathEffect(new float[] {slkt_stroke_width * 4, slkt_stroke_width * 2}, 0));
			canvas.drawRect(l, t, r, b, paint);
			// Clears the dash so later strokes with the shared paint come out solid.
			paint.setPathEffect(null);
		}

		@Override
		public int pushMatrix(Matrix mat) {
			// Saves before concatenating so popMatrix can restore the canvas to this count; the
			// caller must pass the returned count back to popMatrix.
			int st = canvas.save();
			canvas.concat(mat);
			// The stacked matrix is the parent times mat, i.e. the absolute transform that
			// peekMatrix gives to later pushes and to pushClipRect.
			Matrix abs = new Matrix(peekMatrix());
			abs.preConcat(mat);
			pushMatrixInternal(abs);
			return st;
		}

		@Override
		public void popMatrix(int flags) {
			// restoreToCount also undoes any saves made after this one, so pops must match pushes
			// in reverse order.
			canvas.restoreToCount(flags);
			popMatrixInternal();
		}

		@Override
		public int pushClipRect(RectF r, boolean mapped) {
			// The canvas clip is applied in the current coordinates; the stacked rect is kept in
			// screen coordinates, mapped through the top matrix unless the caller says it already
			// is; e.g. scale 2 maps (10,10,20,20) to (20,20,40,40).
			int st = canvas.save();
			canvas.clipRect(r);
			rect.set(r);
			if (!mapped)
				peekMatrix().mapRect(rect);
			pushClipRectInternal(rect, true);
			return st;
		}

		@Override
		public void popClipRect(int flags) {
			canvas.restoreToCount(flags);
			popClipRectInternal();
		}

		@Override
		protected void drawBookmarkIcon(BookmarkIcon icon, int x, int y, float[] bck_irect) {
			Drawable dr = icon.makeDrawable(frame.getResources(), 0, 0);
			if (dr == null)
				return;
			// A drawable with no intrinsic size is drawn 4 mm wide and square.
			int w = dr.getIntrinsicWidth() > 0 ? dr.getIntrinsicWidth() : frame.mmToPixels(4);
			int h = dr.getIntrinsicHeight() > 0 ? dr.getIntrinsicHeight() : w;
			dr.setBounds(x, y, x + w, y + h);
			dr.draw(canvas);
			// Reports the drawn bounds back to the caller when it supplies room for them.
			if (bck_irect != null && bck_irect.length >= 4) {
				bck_irect[0] = x;
				bck_irect[1] = y;
				bck_irect[2] = x + w;
				bck_irect[3] = y + h;
			}
		}

		@Override
		protected void drawSelectionRect(int clr, boolean is_quick_drawing, float left, float top, float right, float bottom) {
			paint.setStyle(is_quick_drawing ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setStrokeWidth(slkt_stroke_width);
			// Quick drawing fills with the colour's RGB at alpha 0x60, e.g. 0xff2040a0 becomes
			// 0x602040a0; otherwise the rect is outlined in clr as given.
			paint.setColor(is_quick_drawing ? (clr & 0x00ffffff) | 0x60000000 : clr);
			canvas.drawRect(left, top, right, bottom, paint);
		}
	}

	protected final ReaderFrame frame;
	protected final int format;
	protected final CanvasDrawer drawer;
	/**
	 * Runs queued events on the main looper, the thread that also runs onDraw, so an event and a
	 * frame never run at once.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * render_fps and render_times drive the follow-up frames chained by scheduleNext.
	 */
	private int render_fps;
	private int render_times;
	private boolean paused;

	protected BookSurfaceView(ReaderFrame frame, int format) {
		super(frame.getContext());
		this.frame = frame;
		this.format = format;
		this.drawer = new CanvasDrawer(frame);
		// Without this, a View may skip onDraw, and the book would never be drawn.
		setWillNotDraw(false);
	}

	public static BookSurface create(ReaderFrame frame, int format) {
		return new BookSurfaceView(frame, format);
	}

	protected Bitmap.Config bitmapConfig() {
		// Every format other than FORMAT_RGB_565 gets ARGB_8888.
		return format == FORMAT_RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
	}

	@Override
	public void onPause() {
		// onDraw draws nothing while paused; onResume asks for a frame so the view repaints at
		// once.
		paused = true;
	}

	@Override
	public void onResume() {
		paused = false;
		requestRender();
	}

	@Override
	public void setRenderFPS(int fps, int times) {
		render_fps = fps;
		render_times = times;
		// An fps of 0 or less only stores the values, and scheduleNext then stops chaining frames.
		if (fps > 0)
			requestRender();
	}

	@Override
	public int getDisplayFormat() {
		return format;
	}

	@Override
	public void requestRender() {
		// postInvalidate may be called from any thread; the frame is drawn later on the UI thread.
		postInvalidate();
	}

	@Override
	public void requestRenderIn(int millis, boolean post) {
		postInvalidateDelayed(millis);
	}

	@Override
	public void queueEvent(Runnable r) {
		handler.post(r);
		// Asks for a redraw so the effect of the queued event shows up in a later frame.
		requestRender();
	}

	@Override
	public Thread getRenderThread() {
		// Rendering runs on the UI thread, so that thread's Looper names the render thread.
		return Looper.getMainLooper().getThread();
	}

	@Override
	public void loadSurfaceData(ScrImage img) {
		// A zero or negative size is skipped, because a bitmap cannot be created with it.
		if (img.iw <= 0 || img.ih <= 0)
			return;
		Bitmap bm = Bitmap.createBitmap(img.iw, img.ih, bitmapConfig());
		// The bitmap is attached only if img renders into it; otherwise it is recycled at once.
		if (img.render(bm))
			img.setSurfaceData(bm);
		else
			bm.recycle();
	}

	@Override
	public void freeSurfaceData(ScrImage img) {
		// Detaches the bitmap before recycling it, so a later draw of img finds no data and
		// returns false.
		Object data = img.getSurfaceData();
		img.setSurfaceData(null);
		if (data instanceof Bitmap)
			((Bitmap)data).recycle();
	}

	/** Draws one frame of the book on canvas, filled with the page background first. */
	protected void renderBook(Canvas canvas, int flags) {
		// The background goes first because the page images need not cover the whole view.
		canvas.drawColor(frame.ract.prf_color_background);
		drawer.setCanvas(canvas);
		frame.drawBook(drawer, flags);
		frame.fps_surf_frames++;
	}

	/** Asks for the next frame while transitions run, then times more. */
	protected void scheduleNext() {
		// Keeps frames coming at 1000/render_fps ms (30 fps gives 33 ms) for as long as
		// transitions run, then for render_times more frames, counting down one per frame.
		if (render_fps <= 0)
			return;
		if (frame.hasPageTransions())
			postInvalidateDelayed(1000 / render_fps);
		else if (render_times > 0) {
			render_times--;
			postInvalidateDelayed(1000 / render_fps);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A paused draw schedules no next frame, so the chain stops until onResume.
		if (paused)
			return;
		// A failing frame is logged rather than thrown out of onDraw, and the next frame is still
		// scheduled.
		try {
			renderBook(canvas, 0);
		} catch (Exception e) {
			Log.e(TAG, e, "Error drawing book");
		}
		scheduleNext();
	}

	@Override
	public Bitmap takeScreenshot(long timeout_millis) {
		// Uses the frame's size while this view has not been laid out yet.
		int w = getWidth() > 0 ? getWidth() : frame.getWidth();
		int h = getHeight() > 0 ? getHeight() : frame.getHeight();
		if (w <= 0 || h <= 0)
			return null;
		// Always ARGB_8888, whatever the surface format.
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		int tries = 0;
		Canvas canvas = new Canvas(bm);
		// The deadline is checked only after a pass, so at least one pass runs even with a zero
		// timeout.
		long end = System.currentTimeMillis() + timeout_millis;
		// The first pass may only place the view and load its pages; a few more draw them.
		do {
			// Up to four passes, ending early once a page is drawn, at the deadline, on interrupt,
			// or when the frame has no primary reader.
			renderBook(canvas, DrawWrapper.DRAW_FLAG_SCREENSHOT);
		} while (!drawer.page_drawn && System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted()
				&& frame.getPrimaryReader() != null && ++tries < 4);
		// If no pass drew a page, the bitmap is recycled and null is returned.
		if (!drawer.page_drawn) {
			bm.recycle();
			return null;
		}
		return bm;
	}
}
