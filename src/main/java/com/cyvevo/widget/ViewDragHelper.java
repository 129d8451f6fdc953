package com.cyvevo.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * Drags one child of a parent view horizontally or vertically and lets it settle at a place
 * after release. The owner feeds the moves (dragViewTo) and the release (releaseView); the
 * callback decides how far and where the child may go. Settling runs from the parent's
 * computeScroll through continueSettling.
 */
public class ViewDragHelper {
	public static final int STATE_IDLE = 0;
	public static final int STATE_DRAGGING = 1;
	public static final int STATE_SETTLING = 2;

	private static final int BASE_SETTLE_DURATION = 256;
	private static final int MAX_SETTLE_DURATION = 600;

	/** Decides what may be dragged and how, and hears where it goes. */
	public static abstract class Callback {
		public void onViewDragStateChanged(int state) {
		}

		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
		}

		public void onViewCaptured(View capturedChild, int activePointerId) {
		}

		public void onViewReleased(View releasedChild, float xvel, float yvel) {
		}

		public int getViewHorizontalDragRange(View child) {
			return 0;
		}

		public int getViewVerticalDragRange(View child) {
			return 0;
		}

		public abstract boolean tryCaptureView(View child, int pointerId);

		public int clampViewPositionHorizontal(View child, int left, int dx) {
			return 0;
		}

		public int clampViewPositionVertical(View child, int top, int dy) {
			return 0;
		}
	}

	private static final Interpolator QUINTIC = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	private final ViewGroup parent;
	private final Callback callback;
	private final OverScroller scroller;
	private int drag_state = STATE_IDLE;
	private View captured;
	private int active_pointer = -1;
	private boolean releasing;

	private ViewDragHelper(ViewGroup parent, Callback callback) {
		this.parent = parent;
		this.callback = callback;
		this.scroller = new OverScroller(parent.getContext(), QUINTIC);
	}

	public static ViewDragHelper create(ViewGroup forParent, Callback cb) {
		return new ViewDragHelper(forParent, cb);
	}

	public static ViewDragHelper create(ViewGroup forParent, float sensitivity, Callback cb) {
		return new ViewDragHelper(forParent, cb);
	}

	public int getViewDragState() {
		return drag_state;
	}

	private void setDragState(int state) {
		if (drag_state != state) {
			drag_state = state;
			callback.onViewDragStateChanged(state);
			if (state == STATE_IDLE)
				captured = null;
		}
	}

	/** Starts dragging child, whatever tryCaptureView would say. */
	public void captureChildView(View child, int activePointerId) {
		captured = child;
		active_pointer = activePointerId;
		callback.onViewCaptured(child, activePointerId);
		setDragState(STATE_DRAGGING);
	}

	/** Moves the captured child towards (left, top), as clamped by the callback. */
	public void dragViewTo(int left, int top, int dx, int dy) {
		if (captured == null)
			return;
		int old_left = captured.getLeft(), old_top = captured.getTop();
		int cl = left, ct = top;
		if (dx != 0) {
			cl = callback.clampViewPositionHorizontal(captured, left, dx);
			captured.offsetLeftAndRight(cl - old_left);
		}
		if (dy != 0) {
			ct = callback.clampViewPositionVertical(captured, top, dy);
			captured.offsetTopAndBottom(ct - old_top);
		}
		if (dx != 0 || dy != 0)
			callback.onViewPositionChanged(captured, captured.getLeft(), captured.getTop(), captured.getLeft() - old_left, captured.getTop() - old_top);
	}

	/** The finger left the captured child at the given velocity; the callback says where it goes. */
	public void releaseView(float xvel, float yvel) {
		if (captured == null)
			return;
		releasing = true;
		callback.onViewReleased(captured, xvel, yvel);
		releasing = false;
		if (drag_state == STATE_DRAGGING)
			setDragState(STATE_IDLE);
	}

	/** Animates child to (finalLeft, finalTop); false when it is already there. */
	public boolean smoothSlideViewTo(View child, int finalLeft, int finalTop) {
		captured = child;
		active_pointer = -1;
		return startSettle(finalLeft, finalTop, 0, 0);
	}

	/** Settles the captured child at (finalLeft, finalTop); only while it is being released. */
	public boolean settleCapturedViewAt(int finalLeft, int finalTop, int xvel, int yvel) {
		if (!releasing)
			throw new IllegalStateException("Cannot settle the captured view outside of onViewReleased");
		return startSettle(finalLeft, finalTop, xvel, yvel);
	}

	private boolean startSettle(int finalLeft, int finalTop, int xvel, int yvel) {
		int start_left = captured.getLeft(), start_top = captured.getTop();
		int dx = finalLeft - start_left, dy = finalTop - start_top;
		if (dx == 0 && dy == 0) {
			scroller.abortAnimation();
			setDragState(STATE_IDLE);
			return false;
		}
		int range = Math.max(callback.getViewHorizontalDragRange(captured), callback.getViewVerticalDragRange(captured));
		float dist = (float)Math.sqrt(dx * dx + dy * dy);
		int duration = range > 0 ? (int)((dist / range + 1) * BASE_SETTLE_DURATION) : BASE_SETTLE_DURATION;
		float vel = (float)Math.sqrt(xvel * xvel + yvel * yvel);
		if (vel > 0)
			duration = Math.min(duration, (int)(1000 * dist / vel) * 4);
		duration = Math.max(Math.min(duration, MAX_SETTLE_DURATION), 1);
		scroller.startScroll(start_left, start_top, dx, dy, duration);
		setDragState(STATE_SETTLING);
		return true;
	}

	/** Moves a settling child one step; true while settling goes on. */
	public boolean continueSettling(boolean deferCallbacks) {
		if (drag_state != STATE_SETTLING || captured == null)
			return false;
		boolean more = scroller.computeScrollOffset();
		int x = scroller.getCurrX(), y = scroller.getCurrY();
		int dx = x - captured.getLeft(), dy = y - captured.getTop();
		if (dx != 0)
			captured.offsetLeftAndRight(dx);
		if (dy != 0)
			captured.offsetTopAndBottom(dy);
		if (dx != 0 || dy != 0)
			callback.onViewPositionChanged(captured, x, y, dx, dy);
		if (more && x == scroller.getFinalX() && y == scroller.getFinalY()) {
			scroller.abortAnimation();
			more = false;
		}
		if (!more) {
			if (deferCallbacks)
				parent.post(new Runnable() {
					@Override
					public void run() {
						setDragState(STATE_IDLE);
					}
				});
			else
				setDragState(STATE_IDLE);
		}
		return drag_state == STATE_SETTLING && more;
	}
}
