package com.cyvevo.bookviewer.lib;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyvevo.bookviewer.ReaderContext;

/**
 * A draggable control on a screen manager. stk 0 and 1 are the start and end of the text
 * selection; the crop and screenshot frame uses bit 2 left, 4 top, 8 right and 16 bottom (corners
 * combine two), and 32 moves the whole frame.
 */
public final class ScrControl {
	public final int smgr_id;
	public final int stk;
	/** Screen point the control is held by. */
	public final PointF anchor = new PointF();
	/** Screen rect that takes touches for the control. */
	public final RectF bounds = new RectF();
	/** Rect of the selection end in page coordinates (text controls). */
	public final Rect position = new Rect();
	public int flip_mode;
	public boolean not_drawn_yet;
	public boolean not_drawn_at_all;

	public ScrControl(int smgr_id, int stk) {
		this.smgr_id = smgr_id;
		this.stk = stk;
	}

	/**
	 * For a text control, the zero-width rect at the start (stk 0) or end (stk 1) of the context
	 * selection on the given section, in page coordinates.
	 */
	public Rect getPosition(ScrManager m, int phys_section_index) {
		ScrSelection ss = ReaderContext.ctx_dlg_ssel;
		if (ss != null && ss.coords != null && ss.coords.length >= 6) {
			int[] c = ss.coords;
			int k = stk == 0 ? 0 : c.length / 6 - 1;
			int l = c[6*k+2], t = c[6*k+3], w = c[6*k+4], h = c[6*k+5];
			int x = stk == 0 ? l : l + w;
			position.set(x, t, x, t + h);
		}
		return position;
	}

	/** Places the anchor of a text control from the selection, or of a frame control from the frame. */
	public void updatePosition(ScrManager smgr) {
		if (stk <= 1) {
			if (smgr == null)
				return;
			Rect r = getPosition(smgr, 0);
			RectF sr = new RectF(r);
			smgr.mapPageToScreen(sr);
			anchor.set(sr.centerX(), sr.centerY());
			float half = Math.max(sr.height(), 1);
			bounds.set(sr.left - half, sr.top - half / 2, sr.right + half, sr.bottom + half / 2);
		} else {
			RectF cr = ReaderContext.scrn_ctrl_rect;
			updatePosition(cr, cr, (int)Math.max(bounds.width() / 2, 1));
		}
	}

	/**
	 * Puts the anchor of a frame control on the frame's edge or corner its bits name (the centre
	 * for 32), with a square of cell around it as bounds; 32 takes the whole frame.
	 */
	public void updatePosition(RectF frame, RectF visible, int cell) {
		if (frame == null)
			return;
		float x = (stk & 2) != 0 ? frame.left : (stk & 8) != 0 ? frame.right : frame.centerX();
		float y = (stk & 4) != 0 ? frame.top : (stk & 16) != 0 ? frame.bottom : frame.centerY();
		anchor.set(x, y);
		if (stk == 32)
			bounds.set(frame);
		else
			bounds.set(x - cell, y - cell, x + cell, y + cell);
	}
}
