package com.cyvevo.bookviewer;

import android.gesture.Gesture;

/** Receives what GestureDetector makes of the touches on the reader frame (view coordinates). */
public interface GestureListener {
	/** All fingers are up and the gesture is over. */
	void onTouchIdle(GestureDetector detector);

	boolean onTouchDown(GestureDetector detector, int x, int y);

	void onShowPress(GestureDetector detector, int x, int y);

	boolean onSingleTap(GestureDetector detector, int x, int y);

	boolean onDoubleTap(GestureDetector detector, int x, int y);

	boolean onLongPress(GestureDetector detector, int x, int y);

	/** A drag starts at (x, y) having moved by (dx, dy); true claims it. */
	boolean onScrollStart(GestureDetector detector, int x, int y, int dx, int dy);

	boolean onScroll(GestureDetector detector, int orig_x, int orig_y, int curr_x, int curr_y, int distanceX, int distanceY);

	boolean onScrollEnd(GestureDetector detector, int orig_x, int orig_y, int curr_x, int curr_y);

	boolean onFling(GestureDetector detector, int orig_x, int orig_y, int curr_x, int curr_y, float vx, float vy);

	boolean onScaleBegin(GestureDetector detector, float x0, float y0, float x1, float y1);

	boolean onScale(GestureDetector detector, float x0, float y0, float x1, float y1);

	void onScaleEnd(GestureDetector detector, boolean cancelScale);

	/** A drawn gesture was recognised as one stroke set. */
	void onGesturePerformed(Gesture gesture);
}
