/*
 * Draws a still book spread: the current screen in the left column and, in multi-column mode, the
 * next screen in the right column with a binding between them. nextTransit reports loading until
 * each needed screen is ready; drawSpread records on the manager whether it drew in multi-column
 * mode.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

/** A book spread shown still: the current page and, with two columns, the next one beside it. */
public class BookNoTransit extends ReaderViewState {

	public BookNoTransit(ScrManager smgr) {
		super(smgr);
	}

	@Override
	public int nextTransit(long atime, int draw_flags) {
		ScrPos pos = getScrPos();
		if (pos == null)
			return TRANSIT_NOT_READY;
		if (smgr.is_multi_column) {
			ScrPos next = smgr.makeScrPos(pos, 1);
			if (next != null && !isScreenReady(next.getSectNo(), next.getScreNo()))
				return TRANSIT_LOADING;
		}
		return isScreenReady(pos.getSectNo(), pos.getScreNo()) ? 0 : TRANSIT_LOADING;
	}

	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		drawSpread(drawer, null, draw_flags);
	}

	/** Draws the spread, with extra (when given) applied after the placement of each page. */
	protected void drawSpread(DrawWrapper drawer, Matrix extra, int draw_flags) {
		ScrPos pos = getScrPos();
		if (pos == null)
			return;
		RectF vr = new RectF(smgr.getViewRect());
		// Columns take half the view width, truncated: a 1081-pixel-wide view gives 540, so the
		// right column clips from left + 540 to the view's right edge.
		int col_w = smgr.is_multi_column ? (int)(vr.width() / 2) : (int)vr.width();
		Matrix mv = new Matrix();
		mv.setTranslate(vr.left, vr.top);
		if (extra != null)
			mv.postConcat(extra);
		RectF clip = new RectF(vr.left, vr.top, vr.left + col_w, vr.bottom);
		drawScreen(drawer, pos.getSectNo(), pos.getScreNo(), mv, clip, draw_flags);
		smgr.drawn_as_multi_column = false;
		if (smgr.is_multi_column) {
			ScrPos next = smgr.makeScrPos(pos, 1);
			// If the next position falls on the same screen, the right column stays empty, yet the
			// binding is still drawn and the flag set.
			if (next != null && (next.getScreNo() != pos.getScreNo() || next.getSectNo() != pos.getSectNo())) {
				Matrix mv2 = new Matrix();
				mv2.setTranslate(vr.left + col_w, vr.top);
				if (extra != null)
					mv2.postConcat(extra);
				RectF clip2 = new RectF(vr.left + col_w, vr.top, vr.right, vr.bottom);
				drawScreen(drawer, next.getSectNo(), next.getScreNo(), mv2, clip2, draw_flags);
			}
			drawer.drawBookBinding(pos.getScreNo(), pos.getScreNo() + 1, 0, col_w * 2);
			smgr.drawn_as_multi_column = true;
		}
		drawer.page_drawn = true;
	}
}
