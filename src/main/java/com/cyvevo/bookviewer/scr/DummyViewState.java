package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;

/** Stands for a view the engine has not placed yet; draws nothing and reports not ready. */
public final class DummyViewState extends ReaderViewState {

	public DummyViewState(ScrManager smgr) {
		super(smgr);
	}

	@Override
	public boolean isStable() {
		return false;
	}

	@Override
	public int nextTransit(long atime, int draw_flags) {
		return TRANSIT_NOT_READY;
	}

	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
	}
}
