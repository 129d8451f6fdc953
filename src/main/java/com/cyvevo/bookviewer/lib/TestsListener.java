package com.cyvevo.bookviewer.lib;

import com.cyvevo.bookviewer.ReaderFrame;

/** Receives engine and frame events while tests drive the reader. */
public interface TestsListener {
	void notifyStateChange(StateChange sc);

	void notifyError(ErrLevel lvl, ErrSource src, String message);

	void notifyPrimaryView(DisplayParams params, boolean created);

	void notifyFrameChanged(ReaderFrame frame);
}
