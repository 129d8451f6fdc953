package com.cyvevo.bookviewer.scr;

import android.graphics.Matrix;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.ScrManager;

/**
 * A pinch in progress over a still state: the state is drawn scaled about the fingers' midpoint
 * by the ratio of the fingers' distance to the one at the start. When the fingers lift, the new
 * scale is applied by opening the view again at that scale (see apply).
 */
public abstract class AbstractScaleTransit extends ReaderViewState {
	protected final ReaderViewState base;
	private float dist0;
	private float factor = 1;
	private float fx, fy;
	private boolean scaling;
	private boolean done;

	protected AbstractScaleTransit(ReaderViewState base) {
		super(base.getScrMgr());
		this.base = base;
	}

	private static float dist(float x0, float y0, float x1, float y1) {
		float dx = x1 - x0, dy = y1 - y0;
		return (float)Math.sqrt(dx*dx + dy*dy);
	}

	/** Fingers down at (x0, y0) and (x1, y1); a running scale goes on from its factor. */
	public void startScale(boolean by_fingers, float x0, float y0, float x1, float y1) {
		float d = dist(x0, y0, x1, y1);
		dist0 = d <= 0 ? 1 : d / factor;
		fx = (x0 + x1) / 2;
		fy = (y0 + y1) / 2;
		scaling = true;
		if (getSlot() == null || getSlot().get() != this)
			install();
	}

	/** Fingers moved: the factor follows their distance, kept within the manager's limits. */
	public void updateScale(boolean by_fingers, float x0, float y0, float x1, float y1) {
		if (!scaling)
			return;
		float d = dist(x0, y0, x1, y1);
		float f = d / dist0;
		float min = smgr.getMinScaleFactor(false), max = smgr.getMaxScaleFactor(false);
		factor = f < min ? min : f > max ? max : f;
		fx = (x0 + x1) / 2;
		fy = (y0 + y1) / 2;
	}

	public boolean isScaling() {
		return scaling;
	}

	/** Fingers lifted: the factor is applied and the scaling command ends. */
	public void stopScaling() {
		scaling = false;
		finish(true);
	}

	@Override
	public boolean isTransition() {
		return !done;
	}

	@Override
	public int nextTransit(long atime, int draw_flags) {
		return done ? 0 : TRANSIT_RUNNING | base.nextTransit(atime, draw_flags);
	}

	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		Matrix m = new Matrix();
		m.setScale(factor, factor, fx, fy);
		int st = drawer.pushMatrix(m);
		try {
			base.drawTransit(drawer, draw_flags);
		} finally {
			drawer.popMatrix(st);
		}
	}

	/** Cancelled: back to the still state at its old scale. */
	@Override
	public void stopTransit() {
		scaling = false;
		finish(false);
	}

	private void finish(boolean apply) {
		if (done)
			return;
		done = true;
		handOver(base);
		ReaderView rw = getReader();
		if (rw == null)
			return;
		ReaderActivity ract = rw.frame.ract;
		if (apply && Math.abs(factor - 1) > 0.01f)
			apply(rw, factor);
		ract.stopScalingCommand();
		rw.requestRender();
	}

	/** Applies the final factor to the view. */
	protected abstract void apply(ReaderView rw, float factor);

	/** Reopens the primary view at its position with the page scale or font size times factor. */
	protected static void reopenScaled(ReaderView rw, float factor, boolean page_scale) {
		ScrManager smgr = rw.smgr;
		com.cyvevo.bookviewer.lib.DisplayParams params = new com.cyvevo.bookviewer.lib.DisplayParams();
		params.displayRole = smgr.drole;
		params.displayMode = smgr.dmode;
		params.displayScale = smgr.dscale;
		params.scalePage = page_scale ? smgr.getScalePage() * factor : smgr.getScalePage();
		params.font_size = page_scale ? smgr.getFontSize() : smgr.getFontSize() * factor;
		params.init_location = smgr.getCurrentLocation(true);
		if (rw.frame.createReaderView(params) != null && params.displayRole == com.cyvevo.bookviewer.lib.DisplayRole.PRIMARY)
			params.saveIntoDocProps(smgr.jdev);
	}
}
