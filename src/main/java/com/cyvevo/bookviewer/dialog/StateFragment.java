package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.StateActivity;

/**
 * A short-lived state of the reader screen (drawer, page animation, drag command, scaling). The
 * StateActivity adds it under a fixed tag, which is also its config name, and marks it added
 * right after the commit.
 */
public abstract class StateFragment extends Fragment {

	/** The name the state was added under. */
	public static final class Config {
		public final String name;

		Config(String name) {
			this.name = name;
		}
	}

	private boolean ui_added;

	public Config getConfig() {
		return new Config(getTag());
	}

	public boolean isUiAdded() {
		return ui_added;
	}

	public void setUiAdded(boolean added) {
		ui_added = added;
	}

	public ReaderActivity getReaderActivity() {
		Activity act = getActivity();
		return act instanceof ReaderActivity ? (ReaderActivity) act : null;
	}

	/** Called on every touch down: a state no longer wanted removes itself. */
	public void checkState() {
		if (!isUiAdded())
			close();
	}

	/** Returns true when the state took the Back key. */
	public boolean interceptBackPressed() {
		return false;
	}

	public void close() {
		ui_added = false;
		Activity act = getActivity();
		if (act instanceof StateActivity)
			((StateActivity) act).stopStateFragment(this);
	}

	@Override
	public void onDestroy() {
		ui_added = false;
		super.onDestroy();
	}
}
