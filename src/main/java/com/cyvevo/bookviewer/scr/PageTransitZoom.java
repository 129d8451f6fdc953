package com.cyvevo.bookviewer.scr;

import android.graphics.Matrix;
import android.view.animation.AnimationUtils;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

/**
 * Zooms from a page of one view to the same page of another (zoom in to a view at a larger scale,
 * or back out). The target page is drawn moving from the old offset and size to its new place
 * over 250 ms; then the target view's still state takes over, and with release the old view goes.
 */
public final class PageTransitZoom extends ReaderViewState {
	private static final long DURATION = 250;

	private final ScrPos old_spos;
	private final boolean release;
	private final float old_x, old_y, new_x, new_y;
	private final float upscale;
	private ScrManager target;
	private ScrPos target_pos;
	private long start_time = -1;
	private boolean done;

	public PageTransitZoom(ScrPos old_spos, boolean release, float old_x, float old_y, float new_x, float new_y, float upscale) {
		super(old_spos == null ? null : ReaderContext.findScrManager(old_spos.smgr_id));
		this.old_spos = old_spos;
		this.release = release;
		this.old_x = old_x;
		this.old_y = old_y;
		this.new_x = new_x;
		this.new_y = new_y;
		this.upscale = upscale <= 0 ? 1 : upscale;
	}

	/** The page to arrive at, on the target view's manager. */
	public void addPageTransit(ScrPos pos) {
		if (pos == null)
			return;
		target = ReaderContext.findScrManager(pos.smgr_id);
		target_pos = pos;
	}

	@Override
	public ScrManager getScrMgr() {
		return target != null ? target : smgr;
	}

	@Override
	public ScrPos getScrPos() {
		return target_pos != null ? target_pos : old_spos;
	}

	@Override
	public boolean isTransition() {
		return !done;
	}

	@Override
	public int nextTransit(long atime, int draw_flags) {
		if (done)
			return 0;
		if (target == null || target.isNativeReleased()) {
			stopTransit();
			return TRANSIT_NOT_READY;
		}
		if (start_time < 0)
			start_time = atime;
		if (atime - start_time >= DURATION) {
			stopTransit();
			return 0;
		}
		ReaderView rw = (ReaderView)target.reader;
		rw.requestRenderIn(16, true);
		return TRANSIT_RUNNING;
	}

	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		if (target == null || target_pos == null)
			return;
		ScrManager.PageView pv = target.getPageView(target_pos);
		if (pv == null)
			return;
		float t = start_time < 0 ? 0 : Math.min(1, (AnimationUtils.currentAnimationTimeMillis() - start_time) / (float)DURATION);
		float s_end = pv.getScale();
		float s_start = release ? s_end * upscale : s_end / upscale;
		float s = s_start + (s_end - s_start) * t;
		float x = old_x + (new_x - old_x) * t;
		float y = old_y + (new_y - old_y) * t;
		Matrix mv = new Matrix();
		mv.setScale(s, s);
		mv.postTranslate(target.getViewRect().left + x, target.getViewRect().top + y);
		drawScreenOf(drawer, mv, draw_flags);
	}

	private void drawScreenOf(DrawWrapper drawer, Matrix mv, int draw_flags) {
		PageNoTransit still = new PageNoTransit(target);
		still.drawPage(drawer, target_pos, mv, draw_flags);
	}

	@Override
	public void stopTransit() {
		if (done)
			return;
		done = true;
		ReaderViewState next = null;
		if (target != null && !target.isNativeReleased()) {
			ScrManager.PageView pv = target.getPageView(target_pos);
			if (pv != null)
				pv.setOffs(new_x, new_y);
			target.updateScrPos(target_pos);
			next = ((ReaderView)target.reader).makeBaseViewState();
		}
		handOver(next);
		if (release && smgr != null && smgr != target)
			smgr.release();
	}
}
