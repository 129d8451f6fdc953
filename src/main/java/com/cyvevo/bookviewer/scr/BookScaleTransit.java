package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.ReaderView;

/** Pinch over a book spread: the text gets a new font size. */
public final class BookScaleTransit extends AbstractScaleTransit {

	public BookScaleTransit(BookNoTransit base) {
		super(base);
	}

	@Override
	protected void apply(ReaderView rw, float factor) {
		reopenScaled(rw, factor, false);
	}
}
