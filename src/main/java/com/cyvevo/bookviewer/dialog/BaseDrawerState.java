/*
 * Base for a full-width panel that slides in horizontally over a dimming background, from the left
 * or, with rtl set, from the right. The fragment arguments give the touch point, the direction and
 * whether the opening is still driven by the user's finger; onStart either hands the panel to the
 * ViewDragHelper for dragging or animates it to left 0, so dragHelper and content_view must be set
 * by then. The callback clamps movement, fades the background with position, and on release
 * settles the panel open or closed; when the helper goes idle it records is_open and closes the
 * state if the panel ended off screen. ViewDragDetector lets a drag starting on the cancel view
 * move the panel, and the close buttons slide it out. is_open is static, shared by every instance.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.widget.ViewDragHelper;

import java.util.List;

import net.lanlelin.ui.theme.android.IAndroidUiFragment;

/**
 * Class BaseDrawerState
 * Диалоговое окно "выезжающего" типа
 */
public abstract class BaseDrawerState extends StateFragment implements View.OnClickListener {

	/** Позиция начального касания */
    protected int x0, y0;
	/** Ширина drawer-view */
    protected int width;
    /** true - векторы направлены налево */
    protected boolean is_rtl;
    /** Помощник перетаскивания drawer-view */
    ViewDragHelper dragHelper;
    /** Детектор перетаскивания за кнопку отмены */
    ViewDragDetector drag_detector;
    /** "выезжающий" drawer-view */
    View content_view;
    /** обертка/контейнер для drawer-view */
    DrawerLayout drawer_view;
    /** true пока drawer-view перемещается жестом пользователя */
    protected boolean is_interactive;
    /** статус открытости/закрытости drawer-view */
    static boolean is_open;

    /**
     * Because is_open is shared, this lets outside code mark the drawer closed so the next onStart
     * slides a panel in again.
     */
    public static void setClosed()
    {
    	is_open = false;
    }

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
        // Requires fragment arguments; reads keys x0, y0, rtl and interactive.
        x0 = getArguments().getInt("x0", 0);
        y0 = getArguments().getInt("y0", 0);
        // Screen width in pixels; the panel is sized to exactly this width and drags over this
        // range.
        width = getActivity().getResources().getDisplayMetrics().widthPixels;
        is_rtl = getArguments().getBoolean("rtl", false);
        is_interactive = getArguments().getBoolean("interactive", false);
	}

    @Override
    public void onStart() {
    	super.onStart();
        // Re-read on every start, so a changed screen width resizes the panel.
        width = getActivity().getResources().getDisplayMetrics().widthPixels;
        {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content_view.getLayoutParams();
            // -1 is MATCH_PARENT.
            if (lp.width != width || lp.height != -1) {
                lp.width = width;
                lp.height = -1;
                content_view.requestLayout();
            }
            // Shifts the view so its left edge equals leftMargin, which onViewPositionChanged
            // keeps equal to the drag position, restoring the on-screen offset before layout runs.
            content_view.offsetLeftAndRight(lp.leftMargin - content_view.getLeft());
        }
        // Only a closed drawer is brought in: in interactive mode the helper captures the panel so
        // forwarded finger moves drag it, otherwise it animates to left 0.
        if (!is_open) {
            if (is_interactive)
                dragHelper.captureChildView(content_view,0);
            else
                dragHelper.smoothSlideViewTo(content_view, 0, 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (drag_detector != null) {
            drag_detector.cancel();
            drag_detector = null;
        }
        dragHelper = null;
        content_view = null;
        drawer_view = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void onDrawerOpen() {
    }

    protected void onDrawerClosed() {
    }

    @Override
    public void close() {
    	is_open = false;
    	super.close();
    }

    public boolean keepStateOnStop() {
    	return false;
    }

    /**
     * isInteractive may already end interaction itself and return false, in which case
     * stopInteraction(true) is not reached here.
     */
    @Override
    public void checkState() {
        if (!isUiAdded())
            close();
        else {
        	ReaderActivity ract = getReaderActivity();
            if (ract != null && !ract.frame.isGestireDown() && isInteractive())
                stopInteraction(true);
        }
    }

    /**
     * Forwards finger deltas only while the helper is dragging; the vertical target is fixed at 0,
     * so the panel moves only sideways.
     */
    public void applayDragBy(int dx, int dy) {
        // STATE_DRAGGING - перетаскивание
        if (dragHelper != null && dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING)
            dragHelper.dragViewTo(content_view.getLeft() + dx, 0, dx,0);
    }

    /**
     * Releasing leads to DragHelperCallback.onViewReleased, which picks the open or closed end.
     */
    public void applayReleaseBy(float xvel, float yvel) {
        if (dragHelper != null && dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING)
            dragHelper.releaseView(xvel, yvel);
    }

    /**
     * Has a side effect: once the reader frame reports no gesture down, interactive mode ends
     * before the flag is returned.
     */
    public boolean isInteractive() {
        if (is_interactive)
        {
            ReaderActivity ract = getReaderActivity();
            if (ract != null && !ract.frame.isGestireDown())
                stopInteraction(false);
        }
        return is_interactive;
    }

    /**
     * The flag is cleared in the arguments too, so onCreate of a recreated fragment does not start
     * in interactive mode; cancel is only logged.
     */
    public synchronized void stopInteraction(boolean cancel) {
    	if (Log.D)
    		Log.d("drawer", "stopInteraction: cancel="+cancel);
        if (is_interactive) {
            is_interactive = false;
            getArguments().putBoolean("interactive", false);
        }
        ReaderActivity ract = getReaderActivity();
        if (ract != null)
            ract.frame.requestRepaint(true);
    }

	@Override
	public boolean interceptBackPressed() {
		// Every child UI fragment is asked, since |= does not short-circuit; the press counts as
		// consumed if any of them consumed it.
		boolean consumed = false;
		List<Fragment> list = getChildFragmentManager().getFragments();
		if (list != null)
			for(Fragment fr : list) {
				if (fr instanceof IAndroidUiFragment)
					consumed |= ((IAndroidUiFragment)fr).interceptBackPressed();
			}
		return consumed;
	}

	@Override
	public void onClick(View v) {
		int view_id = v.getId();
		// Slides the panel fully off screen on the side it came from; the idle state change then
		// closes the state.
		if (view_id == R.id.btn_close || view_id == R.id.cmd_cancel)
		{
	        dragHelper.smoothSlideViewTo(content_view, is_rtl ? width : -width,0);
		}
	}

	class DrawerLayout extends FrameLayout {

        DrawerLayout(Context context) {
            super(context);
            // Half-transparent black starting at alpha 0, so the background darkens as the panel
            // comes in.
            ColorDrawable dr = new ColorDrawable(0x80000000);
            dr.setAlpha(0);
            setBackgroundDrawable(dr);
        }

        @Override
        public void computeScroll() {
            // Advances the settle animation started by smoothSlideViewTo or settleCapturedViewAt
            // and asks for another frame until it finishes.
            if (dragHelper != null && dragHelper.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this);
                if (Log.V)
                    Log.v("drawer","computeScroll returns: true");
            }
	    }

        void setBackgroundAlpha(float alpha) {
            // Clamps to 0..1 and scales to 0..255: 0.5 gives Math.round(127.5) = 128.
            if (alpha < 0)
                alpha = 0;
            if (alpha > 1)
                alpha = 1;
            Drawable dr = getBackground();
            if (dr != null)
                dr.setAlpha(Math.round(255 * alpha));
        }

	}

    class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Refusing capture here leaves capturing to explicit captureChildView calls, as in
            // onStart and ViewDragDetector.
            return false;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return child==content_view ? width : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Open is left 0; the panel ranges over 0..width when rtl and -width..0 otherwise:
            // with width 1080, left 50 becomes 0 and left -1200 becomes -1080.
            return is_rtl ? Math.max(0, Math.min(left, width)) : Math.max(-width, Math.min(left, 0));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (content_view != null) {
                if (Log.V)
                    Log.v("drawer","onViewPositionChanged: left="+left);
                ((ViewGroup.MarginLayoutParams)content_view.getLayoutParams()).setMargins(left, 0, 0, 0);
                // Alpha is the visible fraction: left-to-right with width 1080 and left -270 gives
                // 810/1080 = 0.75.
                if (is_rtl)
                    drawer_view.setBackgroundAlpha((float)(width - left)/width);
                else
                    drawer_view.setBackgroundAlpha((float)(width + left)/width);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A nonzero velocity decides the direction alone; at zero velocity, an open panel
            // stays unless dragged more than a fifth of the width away, and an opening one
            // completes once a third of it is in view: width 1000, left-to-right, opening, right
            // edge 400 > 333 gives dest 0.
            int dest;
            if (is_rtl) {
                if (is_open) {
                    dest = xvel < 0 || (xvel == 0 && releasedChild.getLeft() < width / 5) ? 0 : width;
                }
                else {
                    dest = xvel < 0 || (xvel == 0 && releasedChild.getLeft() < 2 * width / 3) ? 0 : width;
                }
            }
            else {
                if (is_open) {
                    dest = xvel > 0 || (xvel == 0 && releasedChild.getRight() > 4 * width / 5) ? 0 : -width;
                }
                else {
                    dest = xvel > 0 || (xvel == 0 && releasedChild.getRight() > width / 3) ? 0 : -width;
                }
            }
            if (Log.V)
                Log.v("drawer","onViewReleased: continue opening: "+(dest==0)+" (xvel="+xvel
                        +"; pos="+releasedChild.getRight()+")");
            // settleCapturedViewAt returns false when no movement remains, so interaction ends
            // here, reported as cancelled unless the panel is fully open.
            if (dragHelper.settleCapturedViewAt(dest, 0, (int)xvel,0))
                ViewCompat.postInvalidateOnAnimation(releasedChild);
            else
                stopInteraction(releasedChild.getLeft() != 0);
        }

        @Override
        public void onViewDragStateChanged(int state) {
        	if (Log.D)
        		Log.d("drawer","drag state changed: "+state);
            // STATE_IDLE - покой
            if (state == ViewDragHelper.STATE_IDLE) {
                content_view.requestLayout();
                // The panel counts as open only when it rests at left 0.
                is_open = content_view.getLeft() == 0;
                View cancel_view = content_view.findViewById(R.id.cmd_cancel);
                if (cancel_view != null)
                    cancel_view.setOnTouchListener(is_open ? drag_detector : null);
                if (!is_open) {
                    close();
                    onDrawerClosed();
                }
                else
                    onDrawerOpen();
            }
            if (drawer_view != null)
                drawer_view.invalidate();
        }

    }

	class ViewDragDetector implements View.OnTouchListener {
		/**
		 * Squared slop lets the distance check skip a square root.
		 */
		private final float TOUCH_SLOP2;
        private VelocityTracker mVelocityTracker;
        private int mMaxVelocity;
        private boolean is_tracking;
        private float prevX;
        private float prevY;

        ViewDragDetector(Context context) {
		    ViewConfiguration configuration = ViewConfiguration.get(context);
            float ts = configuration.getScaledTouchSlop();
		    TOUCH_SLOP2 = ts * ts;
            // Upper bound applied when computing release velocity.
            mMaxVelocity = configuration.getScaledMaximumFlingVelocity();
		}

        /**
         * Called from onDestroyView; stops tracking and returns the velocity tracker to its pool.
         */
        void cancel() {
            is_tracking = false;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
        }

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			float dx,dy;
            float xvel = 0, yvel = 0;
			boolean ret = false;
			final ViewDragHelper dragHelper = BaseDrawerState.this.dragHelper;
			if (dragHelper != null) {
                if (mVelocityTracker == null)
                    mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
				// Raw screen coordinates are used because the view under the finger moves with the
				// panel.
				switch(ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
	                 prevX = ev.getRawX();
	                 prevY = ev.getRawY();
	                 is_tracking = true;
	                 break;
				case MotionEvent.ACTION_MOVE:
                     // After capture, each move drags the panel by the raw x delta and advances
                     // prevX by the applied amount, so nothing is counted twice.
                     if (!is_tracking) {
                         if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
                             int dis = (int)(ev.getRawX()-prevX);
                             if (dis != 0) {
                                 if (Log.V)
                                     Log.v("drawer", "onTouch dragging cancel view by: %d", dis);
                                 prevX += dis;
                                 dragHelper.dragViewTo(content_view.getLeft()+dis, 0,
                                         dis, 0);
                             }
                             ret = true;
                         }
                     } else {
                         dx = ev.getRawX() - prevX;
                         dy = ev.getRawY() - prevY;
                         // Movement in any direction beyond the slop captures the panel: slop 8
                         // gives 64, and dx 6, dy 6 gives 72, which captures.
                         if (dx*dx + dy*dy > TOUCH_SLOP2) {
                             dragHelper.captureChildView(content_view, 0);
                             is_tracking = false;
                             ret = true;
                         }
                     }
                     break;
				case MotionEvent.ACTION_CANCEL:
				// If dragging, velocity is computed in pixels per second (units 1000), capped, and
				// passed to the release; otherwise the touch is not consumed, so a plain tap still
				// reaches the cancel button's click.
				case MotionEvent.ACTION_UP:
                    is_tracking = false;
                    if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
                        if (mVelocityTracker != null) {
                            mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
                            xvel = mVelocityTracker.getXVelocity();
                            yvel = mVelocityTracker.getYVelocity();
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        }
                        dragHelper.releaseView(xvel, yvel);
                        ret = true;
                    }
                    break;
				}
			}
			return ret;
		}
	}

}
