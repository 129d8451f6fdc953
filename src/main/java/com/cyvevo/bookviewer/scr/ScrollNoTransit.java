package com.cyvevo.bookviewer.scr;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

/**
 * The document as one flow of screens stacked downwards, shown still from the current position
 * (its offset inside the current screen at the top of the view).
 */
public class ScrollNoTransit extends ReaderViewState {

	public ScrollNoTransit(ScrManager smgr) {
		super(smgr);
	}

	@Override
	public int nextTransit(long atime, int draw_flags) {
		ScrPos pos = getScrPos();
		if (pos == null)
			return TRANSIT_NOT_READY;
		return isScreenReady(pos.getSectNo(), pos.getScreNo()) ? 0 : TRANSIT_LOADING;
	}

	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		drawFlow(drawer, 1.0f, 0, 0, draw_flags);
	}

	/** Draws the flow scaled by scale about the view point (fx, fy). */
	protected void drawFlow(DrawWrapper drawer, float scale, float fx, float fy, int draw_flags) {
		ScrPos pos = getScrPos();
		if (pos == null)
			return;
		RectF vr = new RectF(smgr.getViewRect());
		float sc = smgr.getScrollView().getScale() * scale;
		float y = vr.top - pos.getYoffs() * sc;
		ScrPos p = pos;
		for (int guard = 0; p != null && y < vr.bottom && guard < 8; guard++) {
			ScrManager.PageView pv = smgr.getPageView(p);
			if (pv == null)
				break;
			Matrix mv = new Matrix();
			mv.setScale(sc, sc);
			mv.postTranslate(vr.left, y);
			if (scale != 1.0f)
				mv.postScale(1, 1, fx, fy);
			drawScreen(drawer, p.getSectNo(), p.getScreNo(), mv, vr, draw_flags);
			y += pv.getSheetHeight() * sc;
			ScrPos next = smgr.makeScrPos(p, 1);
			if (next == null || (next.getScreNo() == p.getScreNo() && next.getSectNo() == p.getSectNo()))
				break;
			p = next;
		}
		drawer.page_drawn = true;
	}
}
