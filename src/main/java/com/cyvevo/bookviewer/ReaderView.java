package com.cyvevo.bookviewer;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.ScrViewInitializer;
import com.cyvevo.bookviewer.scr.BookNoTransit;
import com.cyvevo.bookviewer.scr.DummyViewState;
import com.cyvevo.bookviewer.scr.PageNoTransit;
import com.cyvevo.bookviewer.scr.ReaderViewState;
import com.cyvevo.bookviewer.scr.ScrollNoTransit;
import com.cyvevo.bookviewer.scr.ScrollTransit;

/**
 * A view on the book inside the reader frame: it owns an engine screen manager and turns
 * navigation commands, scrolls, flings and links into moves of that manager's position. A new
 * view replaces the one of the same role, unless that one becomes its background (zoom).
 */
public final class ReaderView extends ScrView {

	private static final String TAG = "PBRD VIEW";

	public final ReaderFrame frame;
	private ScrViewInitializer<ReaderViewState> first_transit_initializer;

	ReaderView(ReaderFrame frame, int displayId, DisplayParams params) {
		super(frame.jdev, displayId, params);
		this.frame = frame;
		first_transit_initializer = params.first_transit_initializer;
		if (smgr == null)
			return;
		for (ScrView sv : frame.jdev.getAllScrViews()) {
			if (sv != this && sv != params.background && sv.smgr.drole == smgr.drole)
				sv.smgr.release();
		}
	}

	/** The state the renderer starts this view with: an initializer's once, else its still state. */
	public ReaderViewState makeBaseViewState() {
		if (first_transit_initializer != null) {
			ScrViewInitializer<ReaderViewState> init = first_transit_initializer;
			first_transit_initializer = null;
			ReaderViewState rvs = init.initialize(this);
			if (rvs != null)
				return rvs;
		}
		if (smgr.isNativeReleased() || smgr.getCurrPos() == null)
			return new DummyViewState(smgr);
		switch (smgr.dmode) {
		case SCROLL:
			return new ScrollNoTransit(smgr);
		case BOOK:
			return new BookNoTransit(smgr);
		default:
			return new PageNoTransit(smgr);
		}
	}

	/** Screens a command moves by: a spread of two in a two-column book, else one. */
	private int screensPerTurn() {
		return smgr.is_multi_column ? 2 : 1;
	}

	/**
	 * Runs a navigation command on this view; false when the command is not one this view moves
	 * by (the activity handles those).
	 */
	public boolean onGotoAction(Cmd cmd) {
		if (cmd == null || smgr.isNativeReleased())
			return false;
		switch (cmd) {
		case GoScreenDn:
		case GoPageDn:
			return turn(cmd, true);
		case GoScreenUp:
		case GoPageUp:
			return turn(cmd, false);
		case GoScrollDn:
			return scrollBySteps(1);
		case GoScrollUp:
			return scrollBySteps(-1);
		default:
			return false;
		}
	}

	/**
	 * Turns a screen or page forward or back. In scroll mode a screen is the view's height; a
	 * zoomed page first moves over its own height before the next page comes.
	 */
	private boolean turn(Cmd cmd, boolean forward) {
		ScrPos pos = smgr.getCurrPos();
		if (pos == null)
			return true;
		if (smgr.dmode == DisplayMode.SCROLL) {
			int h = smgr.getViewRect().height();
			frame.clearReaderViewState(this);
			smgr.scrollBy(forward ? h : -h);
			requestRender();
			return true;
		}
		if (smgr.dmode == DisplayMode.PAGE && smgr.dscale != DisplayScale.FIT_PAGE
				&& (cmd == Cmd.GoScreenDn || cmd == Cmd.GoScreenUp)) {
			if (scrollInsidePage(forward))
				return true;
		}
		String anim = frame.ract.prf_gui_anim_type;
		if (anim != null && anim.length() > 0 && !"none".equals(anim) && smgr.drole == com.cyvevo.bookviewer.lib.DisplayRole.PRIMARY) {
			if (frame.ract.startAutonomousPageAnimation(pos, forward, forward ? 180 : 0))
				return true;
		}
		ScrPos next = smgr.makeScrPos(pos, forward ? screensPerTurn() : -screensPerTurn());
		if (next != null) {
			frame.clearReaderViewState(this);
			smgr.updateScrPos(next);
			smgr.setCurrentPos(true, true);
			ScrManager.PageView pv = smgr.getPageView(smgr.getCurrPos());
			if (pv != null && smgr.dmode == DisplayMode.PAGE) {
				pv.center();
				if (pv.getPageHeight() > smgr.getViewRect().height())
					pv.setOffs(pv.getOffsX(), forward ? 0 : smgr.getViewRect().height() - pv.getPageHeight());
			}
		}
		requestRender();
		return true;
	}

	/** Moves a page taller than the view by most of the view's height; false at the page's edge. */
	private boolean scrollInsidePage(boolean forward) {
		ScrManager.PageView pv = smgr.getPageView(smgr.getCurrPos());
		if (pv == null)
			return false;
		int vh = smgr.getViewRect().height();
		float ph = pv.getPageHeight();
		if (ph <= vh)
			return false;
		float y = pv.getOffsY();
		float step = vh * 0.9f;
		float ny = forward ? Math.max(y - step, vh - ph) : Math.min(y + step, 0);
		if (Math.abs(ny - y) < 1)
			return false;
		pv.setOffs(pv.getOffsX(), ny);
		requestRender();
		return true;
	}

	/** Moves a scroll view or a zoomed page by a quarter of the view's height a step. */
	private boolean scrollBySteps(int steps) {
		int dy = smgr.getViewRect().height() / 4 * steps;
		scroll(0, -dy);
		requestRender();
		return true;
	}

	/**
	 * Moves the content with the finger's movement (dx, dy positive when the finger moved right or
	 * down, as the gesture detector reports it): the flow of a scroll view, or a zoomed page inside
	 * the view. Runs on the render thread.
	 */
	public void scroll(int dx, int dy) {
		ScrPos pos = smgr.getCurrPos();
		if (pos == null)
			return;
		if (smgr.dmode == DisplayMode.SCROLL) {
			smgr.scrollBy(-dy);
		} else if (smgr.dmode == DisplayMode.PAGE) {
			ScrManager.PageView pv = smgr.getPageView(pos);
			if (pv != null)
				pv.setOffs(pv.getOffsX() + dx, pv.getOffsY() + dy);
		}
		frame.requestRepaint(true);
	}

	/**
	 * A fling with the commands of its start and end areas: a scroll view glides on; otherwise an
	 * agreeing pair of commands is run.
	 */
	public boolean runFlingAction(Cmd cmd1, Cmd cmd2, final float vx, final float vy) {
		if (smgr.dmode == DisplayMode.SCROLL && Math.abs(vy) > Math.abs(vx)) {
			final ReaderView rw = this;
			frame.book_surface.queueEvent(new Runnable() {
				@Override
				public void run() {
					ReaderViewState rvs = frame.getReaderViewState(rw);
					if (rvs instanceof ScrollNoTransit) {
						new ScrollTransit(rvs).fling(vy, frame.ract.ACCELERATION);
						frame.setRenderFPS(60, 2);
					}
				}
			});
			return true;
		}
		if (cmd1 == null || cmd1 != cmd2 || cmd1 == Cmd.NoOp)
			return false;
		if (!onGotoAction(cmd1))
			frame.ract.onAction(this, cmd1);
		return true;
	}

	/** Follows a link: inside the book to its place (kept for jumping back), else to another app. */
	public boolean selectLinkAt(String uri, boolean dlink) {
		if (uri == null)
			return false;
		if (dlink) {
			smgr.scrollToUri(uri, true);
			return true;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			frame.ract.startActivity(intent);
			return true;
		} catch (Exception e) {
			Log.e(TAG, e, "Cannot open link %s", uri);
			return false;
		}
	}

	/** A touch came down: a fling of this view stops where it is. */
	public void updateOnDownState() {
		ReaderViewState rvs = frame.getReaderViewState(this);
		if (rvs instanceof ScrollTransit && !((ScrollTransit)rvs).isAutoScroll())
			rvs.stopTransit();
	}

	/** The frame drew this view's current position; the view keeps nothing of it. */
	public void setDrawnPageInfo() {
	}

	@Override
	public void onRequestScrPos(ScrPos spos) {
		frame.clearReaderViewState(this);
		smgr.updateScrPos(spos);
		smgr.setCurrentPos(true, true);
		ScrManager.PageView pv = smgr.getPageView(smgr.getCurrPos());
		if (pv != null && smgr.dmode == DisplayMode.PAGE)
			pv.center();
		frame.requestRepaint(true);
	}

	@Override
	public Handler getMessageHandler() {
		return frame.ract.handler;
	}

	@Override
	public void requestRender() {
		frame.requestRepaint(true);
	}

	@Override
	public void requestRenderIn(int millis, boolean post) {
		frame.book_surface.requestRenderIn(millis, post);
	}

	@Override
	public Rect getScreenRect() {
		return smgr.getViewRect();
	}

	@Override
	public int getFrameWidth() {
		return frame.getWidth();
	}

	@Override
	public Rect getFrameRect() {
		return frame.full_scrn_rect;
	}
}
