package com.cyvevo.bookviewer.lib;

import android.graphics.Rect;
import android.os.Handler;

/**
 * A view on the book backed by one engine screen manager. A view may sit over another (its
 * background, kept while zoomed in); the one beneath then has this view as its foreground.
 * view_id equals the manager's handle, so both find the same view.
 */
public abstract class ScrView {
	public final ScrManager smgr;
	public final int view_id;
	private ScrView foreground;
	private ScrView background;

	protected ScrView(JniWrapper jdev, int displayId, DisplayParams dp) {
		smgr = jdev.provideScrMgr(this, displayId, dp);
		view_id = smgr == null ? 0 : smgr.smgr_id;
		if (smgr != null && dp.background != null)
			setBackground(dp.background);
	}

	public ScrView getForeground() {
		return foreground;
	}

	public ScrView getBackground() {
		return background;
	}

	/** Links this view over bg (or unlinks with null), keeping both sides in step. */
	public void setBackground(ScrView bg) {
		if (background != null && background.foreground == this)
			background.foreground = null;
		background = bg;
		if (bg != null)
			bg.foreground = this;
	}

	/** Drops the links to the views above and beneath, as the manager goes. */
	void unlink() {
		setBackground(null);
		if (foreground != null && foreground.background == this)
			foreground.background = null;
		foreground = null;
	}

	/** True while the view's manager is neither gone nor leaving. */
	public boolean isActive() {
		return smgr != null && !smgr.isExitingNow() && !smgr.isExitPending();
	}

	public abstract Handler getMessageHandler();

	/** The engine resolved a position this view asked for (negative request ids). */
	public abstract void onRequestScrPos(ScrPos spos);

	public abstract void requestRender();

	public abstract void requestRenderIn(int millis, boolean post);

	/** Rect of the book screen in frame coordinates. */
	public abstract Rect getScreenRect();

	public abstract int getFrameWidth();

	public abstract Rect getFrameRect();
}
