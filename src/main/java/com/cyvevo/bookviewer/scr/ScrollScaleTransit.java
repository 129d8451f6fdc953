package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.DisplayPagination;

/** Pinch over a scroll view: paginated pages get a new scale, reflowed text a new font size. */
public final class ScrollScaleTransit extends AbstractScaleTransit {

	public ScrollScaleTransit(ScrollNoTransit base) {
		super(base);
	}

	@Override
	protected void apply(ReaderView rw, float factor) {
		reopenScaled(rw, factor, rw.smgr.pagination == DisplayPagination.PAGINATED);
	}
}
