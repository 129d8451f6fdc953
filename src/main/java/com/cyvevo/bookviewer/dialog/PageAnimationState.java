package com.cyvevo.bookviewer.dialog;

import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.StateActivity;
import com.cyvevo.bookviewer.lib.ScrPos;

/**
 * A page turn. An interactive one follows the finger from where the swipe started and turns the
 * page when the finger is released, unless cancelled; an autonomous one turns it at once. The
 * angle is the swipe direction in degrees (0 right, 90 down, 180 left, -90 up).
 */
public class PageAnimationState extends StateFragment {

	private boolean interactive;
	private boolean forward;
	private int angle;

	private static PageAnimationState makeInstance(int x0, int y0, boolean forward, int angle, boolean interactive) {
		PageAnimationState fr = new PageAnimationState();
		fr.interactive = interactive;
		fr.forward = forward;
		fr.angle = angle;
		return fr;
	}

	public static PageAnimationState makeInteractiveInstance(ReaderActivity ract, ScrPos pos, int x0, int y0, boolean forward, int angle) {
		return makeInstance(x0, y0, forward, angle, true);
	}

	public static PageAnimationState makeAutonomousInstance(ReaderActivity ract, ScrPos pos, boolean forward, int angle) {
		return makeInstance(0, 0, forward, angle, false);
	}

	public boolean isInteractive() {
		return interactive;
	}

	public int getAngle() {
		return angle;
	}

	public void setCurrentXY(int x, int y) {
		ReaderActivity ract = getReaderActivity();
		if (ract != null)
			ract.frame.requestRepaint(false);
	}

	/** Runs the turn without the finger: the page turns and the state ends. */
	public void startAnimation(StateActivity act) {
		interactive = false;
		if (act instanceof ReaderActivity)
			((ReaderActivity) act).onAction(forward ? Cmd.GoScreenDn : Cmd.GoScreenUp);
		if (isAdded())
			close();
	}

	/** An autonomous turn starts as soon as the state is added. */
	@Override
	public void onStart() {
		super.onStart();
		if (!interactive && isUiAdded())
			startAnimation((StateActivity) getActivity());
	}

	/** Ends the finger's part: the page turns unless cancelled, then the state ends. */
	public synchronized void stopInteraction(boolean cancel) {
		if (!interactive)
			return;
		interactive = false;
		ReaderActivity ract = getReaderActivity();
		if (ract != null) {
			if (!cancel)
				ract.onAction(forward ? Cmd.GoScreenDn : Cmd.GoScreenUp);
			ract.frame.requestRepaint(true);
		}
		close();
	}

	@Override
	public void checkState() {
		if (!isUiAdded() || !interactive)
			close();
	}
}
