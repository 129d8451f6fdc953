package com.cyvevo.bookviewer.scr;

/**
 * Holds the view state the renderer draws for one kind of view (primary or popup). States are
 * swapped in whole; readers on any thread see either the old or the new state.
 */
public final class ViewSlot {
	private volatile ReaderViewState state;

	private ViewSlot(ReaderViewState state) {
		this.state = state;
	}

	public static ViewSlot create(ReaderViewState state) {
		return new ViewSlot(state);
	}

	public ReaderViewState get() {
		return state;
	}

	/** Puts rvs in the slot and returns the state it replaced. */
	public synchronized ReaderViewState swap(ReaderViewState rvs) {
		ReaderViewState old = state;
		state = rvs;
		if (rvs != null)
			rvs.slot = this;
		return old;
	}

	/** Replaces expected by rvs only while expected is still the slot's state. */
	public boolean swap(ReaderViewState expected, ReaderViewState rvs) {
		synchronized (this) {
			if (state != expected)
				return false;
			swap(rvs);
			return true;
		}
	}

	public synchronized void clear() {
		state = null;
	}
}
