package com.cyvevo.bookviewer.scr;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

/** The current page (or screen) shown still, placed by its page view. */
public class PageNoTransit extends ReaderViewState {

	public PageNoTransit(ScrManager smgr) {
		super(smgr);
	}

	@Override
	public int nextTransit(long atime, int draw_flags) {
		ScrPos pos = getScrPos();
		if (pos == null || smgr.getPageView(pos) == null)
			return TRANSIT_NOT_READY;
		return isScreenReady(pos.getSectNo(), pos.getScreNo()) ? 0 : TRANSIT_LOADING;
	}

	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		ScrPos pos = getScrPos();
		ScrManager.PageView pv = pos == null ? null : smgr.getPageView(pos);
		if (pv == null)
			return;
		drawPage(drawer, pos, pv.getMVMatrix(), draw_flags);
	}

	/** Draws the page at pos with mv, clipped to the view. */
	protected void drawPage(DrawWrapper drawer, ScrPos pos, Matrix mv, int draw_flags) {
		RectF clip = new RectF(smgr.getViewRect());
		drawScreen(drawer, pos.getSectNo(), pos.getScreNo(), mv, clip, draw_flags);
		drawer.page_drawn = true;
	}
}
