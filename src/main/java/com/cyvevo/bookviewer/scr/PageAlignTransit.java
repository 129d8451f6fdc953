package com.cyvevo.bookviewer.scr;

import android.graphics.Rect;
import android.view.animation.AnimationUtils;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

/**
 * Moves a page that was dragged out of place back into the view: a page smaller than the view is
 * centred on that axis, a larger one is pulled so no gap shows at its edges. Takes 200 ms.
 */
public final class PageAlignTransit extends ReaderViewState {
	private static final long DURATION = 200;

	private final PageNoTransit base;
	private long start_time = -1;
	private float from_x, from_y, to_x, to_y;
	private boolean done;

	public PageAlignTransit(PageNoTransit base) {
		super(base.getScrMgr());
		this.base = base;
	}

	/** Where the page at pos should be; null when it has no page view. */
	private static float[] alignedOffs(ScrManager smgr, ScrManager.PageView pv) {
		Rect vr = smgr.getViewRect();
		float w = pv.getPageWidth(), h = pv.getPageHeight();
		float x = pv.getOffsX(), y = pv.getOffsY();
		if (w <= vr.width())
			x = (vr.width() - w) / 2;
		else if (x > 0)
			x = 0;
		else if (x + w < vr.width())
			x = vr.width() - w;
		if (h <= vr.height())
			y = (vr.height() - h) / 2;
		else if (y > 0)
			y = 0;
		else if (y + h < vr.height())
			y = vr.height() - h;
		return new float[] {x, y};
	}

	/** True when the still page stands off its aligned place by half a pixel or more. */
	public static boolean needAligning(PageNoTransit rvs) {
		ScrManager smgr = rvs.getScrMgr();
		ScrPos pos = rvs.getScrPos();
		ScrManager.PageView pv = pos == null ? null : smgr.getPageView(pos);
		if (pv == null)
			return false;
		float[] a = alignedOffs(smgr, pv);
		return Math.abs(a[0] - pv.getOffsX()) >= 0.5f || Math.abs(a[1] - pv.getOffsY()) >= 0.5f;
	}

	public void start() {
		ScrPos pos = getScrPos();
		ScrManager.PageView pv = pos == null ? null : smgr.getPageView(pos);
		if (pv == null)
			return;
		from_x = pv.getOffsX();
		from_y = pv.getOffsY();
		float[] a = alignedOffs(smgr, pv);
		to_x = a[0];
		to_y = a[1];
		start_time = AnimationUtils.currentAnimationTimeMillis();
		install();
	}

	@Override
	public boolean isTransition() {
		return !done;
	}

	@Override
	public int nextTransit(long atime, int draw_flags) {
		ScrPos pos = getScrPos();
		ScrManager.PageView pv = pos == null ? null : smgr.getPageView(pos);
		if (pv == null) {
			stopTransit();
			return TRANSIT_NOT_READY;
		}
		float t = start_time < 0 ? 1 : Math.min(1, (atime - start_time) / (float)DURATION);
		pv.setOffs(from_x + (to_x - from_x) * t, from_y + (to_y - from_y) * t);
		if (t >= 1) {
			stopTransit();
			return 0;
		}
		return TRANSIT_RUNNING;
	}

	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		base.drawTransit(drawer, draw_flags);
	}

	@Override
	public void stopTransit() {
		if (done)
			return;
		done = true;
		ScrPos pos = getScrPos();
		ScrManager.PageView pv = pos == null ? null : smgr.getPageView(pos);
		if (pv != null)
			pv.setOffs(to_x, to_y);
		handOver(base);
	}
}
