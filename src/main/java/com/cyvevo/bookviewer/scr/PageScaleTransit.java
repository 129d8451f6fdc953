package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.DisplayPagination;

/** Pinch over a page: a paginated page gets a new page scale, reflowed text a new font size. */
public final class PageScaleTransit extends AbstractScaleTransit {

	public PageScaleTransit(PageNoTransit base) {
		super(base);
	}

	@Override
	protected void apply(ReaderView rw, float factor) {
		reopenScaled(rw, factor, rw.smgr.pagination == DisplayPagination.PAGINATED);
	}
}
