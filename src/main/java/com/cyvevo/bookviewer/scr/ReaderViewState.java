package com.cyvevo.bookviewer.scr;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

/**
 * What the renderer shows of one view: a still state (a page, a book spread, a scroll) or a
 * transit between states (an animation or a gesture in progress). The renderer calls nextTransit
 * and drawTransit every frame; a transit puts its follow-up state in the slot when it ends.
 */
public abstract class ReaderViewState {
	/** nextTransit result: the view is not ready to draw yet. */
	public static final int TRANSIT_NOT_READY = 1;
	/** nextTransit result: the transit goes on and wants more frames. */
	public static final int TRANSIT_RUNNING = 2;
	/** nextTransit result: images of a visible screen are still missing. */
	public static final int TRANSIT_LOADING = 8;

	protected final ScrManager smgr;
	ViewSlot slot;

	protected ReaderViewState(ScrManager smgr) {
		this.smgr = smgr;
	}

	public ScrManager getScrMgr() {
		return smgr;
	}

	public ScrPos getScrPos() {
		return smgr == null ? null : smgr.getCurrPos();
	}

	/** True while the state is an animation or gesture in progress. */
	public boolean isTransition() {
		return false;
	}

	/** True when the state is still and fully drawn. */
	public boolean isStable() {
		return !isTransition();
	}

	/** Advances the state to the time atime; returns TRANSIT_* bits, 0 when still and ready. */
	public int nextTransit(long atime, int draw_flags) {
		return 0;
	}

	public abstract void drawTransit(DrawWrapper drawer, int draw_flags);

	/** Ends a transit at once, leaving the still state behind. */
	public void stopTransit() {
	}

	protected ReaderView getReader() {
		return smgr == null ? null : (ReaderView)smgr.reader;
	}

	/** The slot the state lives in: the one it was swapped into, else its view's. */
	protected ViewSlot getSlot() {
		if (slot != null)
			return slot;
		ReaderView rw = getReader();
		return rw == null ? null : rw.frame.getReaderViewSlot(rw);
	}

	/** Makes this state the slot's state. */
	protected void install() {
		ViewSlot s = getSlot();
		if (s != null)
			s.swap(this);
		ReaderView rw = getReader();
		if (rw != null)
			rw.requestRender();
	}

	/** Hands the slot over to next, if this state still holds it. */
	protected void handOver(ReaderViewState next) {
		ViewSlot s = getSlot();
		if (s != null)
			s.swap(this, next);
	}

	/** True when every image of the screen has its pixels loaded (and there is at least one). */
	protected boolean isScreenReady(int sect, int scrn) {
		boolean any = false;
		for (ScrImage img : smgr.getAllScrImages()) {
			if (img.secno != sect || img.scrno != scrn)
				continue;
			if (img.getSurfaceData() == null)
				return false;
			any = true;
		}
		return any;
	}

	/**
	 * Draws one screen's images, selections and, with DRAW_FLAG_COLUMNS, its columns' frames, with
	 * mv mapping the screen's page coordinates to the view, clipped to clip when given. Returns
	 * false when an image was not ready.
	 */
	protected boolean drawScreen(DrawWrapper drawer, int sect, int scrn, Matrix mv, RectF clip, int draw_flags) {
		int cst = clip == null ? -1 : drawer.pushClipRect(clip, false);
		int mst = drawer.pushMatrix(mv);
		boolean ready = true;
		try {
			for (ScrImage img : smgr.getAllScrImages()) {
				if (img.secno != sect || img.scrno != scrn)
					continue;
				if (img.getSurfaceData() == null || !drawer.drawScrFullImage(img, draw_flags))
					ready = false;
				else
					img.flags |= 8;
			}
			drawer.drawSelections(smgr, sect, scrn, draw_flags);
			if ((draw_flags & DrawWrapper.DRAW_FLAG_COLUMNS) != 0) {
				RectF[] columns = smgr.getColumnsRects(sect, scrn);
				for (int i = 0; columns != null && i < columns.length; i++)
					drawer.drawRects(new float[] { columns[i].left, columns[i].top, columns[i].right, columns[i].bottom }, 0, 1);
			}
		} finally {
			drawer.popMatrix(mst);
			if (cst != -1)
				drawer.popClipRect(cst);
		}
		return ready;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + (smgr == null ? "-" : Integer.toString(smgr.smgr_id)) + "]";
	}
}
