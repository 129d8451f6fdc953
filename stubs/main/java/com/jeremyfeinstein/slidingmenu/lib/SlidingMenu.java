/*
 * Small working replacement of SlidingMenu from the SlidingMenu library
 * (com.jeremyfeinstein.slidingmenu.lib), which no registry serves. A menu view lies behind the
 * content view; showing the menu slides the content to the right, leaving the behind offset of it
 * in sight, and showing the content slides it back. The content can also be dragged sideways:
 * from anywhere (TOUCHMODE_FULLSCREEN) or from its left edge (TOUCHMODE_MARGIN) while the menu is
 * hidden, from anywhere while it shows; a tap on the content in sight hides the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Dragging opens the menu only from the content's left edge. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** Dragging opens the menu from anywhere on the content. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int DEFAULT_BEHIND_OFFSET_DP = 60;
	private static final int MARGIN_DP = 48;
	private static final int ANIMATION_MS = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private final int mBehindOffset;
	private final int mMarginWidth;
	private final int mTouchSlop;
	private boolean mMenuShowing;

	private float mDownX;
	private float mDownY;
	private float mDownTranslation;
	private boolean mTracking;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mBehindOffset = (int) (DEFAULT_BEHIND_OFFSET_DP * density);
		mMarginWidth = (int) (MARGIN_DP * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		LayoutParams behindParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		behindParams.rightMargin = mBehindOffset;
		addView(mBehind, behindParams);

		// The content is opaque so that the menu behind it does not show through.
		mAbove = new FrameLayout(context);
		TypedValue background = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true)) {
			if (background.type >= TypedValue.TYPE_FIRST_COLOR_INT && background.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				mAbove.setBackgroundColor(background.data);
			} else if (background.resourceId != 0) {
				mAbove.setBackgroundResource(background.resourceId);
			}
		}
		addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The view that lies behind the content. */
	public void setMenu(View v) {
		mBehind.removeAllViews();
		mBehind.addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The view that slides over the menu. */
	public void setContent(View v) {
		mAbove.removeAllViews();
		ViewGroup.LayoutParams params = v.getLayoutParams();
		mAbove.addView(v, params != null ? params : new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		slideTo(menuWidth());
	}

	public void showContent() {
		mMenuShowing = false;
		slideTo(0);
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void slideTo(float x) {
		mAbove.animate().cancel();
		if (isAttachedToWindow() && getWidth() > 0) {
			mAbove.animate().translationX(x).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
				@Override
				public void run() {
					settled();
				}
			});
		} else {
			mAbove.setTranslationX(x);
			settled();
		}
	}

	private void settled() {
		mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mAbove.animate().cancel();
		mAbove.setTranslationX(mMenuShowing ? menuWidth() : 0);
	}

	/** Whether a touch going down at x may start a drag of the content. */
	private boolean canStartDrag(float x) {
		if (mMenuShowing) {
			return x >= mAbove.getTranslationX();
		}
		if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		return mTouchModeAbove == TOUCHMODE_MARGIN && x <= mMarginWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownTranslation = mAbove.getTranslationX();
			mDragging = false;
			mTracking = canStartDrag(mDownX);
			// While the menu shows, the content in sight takes no touches of its own.
			return mTracking && mMenuShowing;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && startsDrag(ev)) {
				mDragging = true;
				return true;
			}
			return false;
		default:
			return mDragging;
		}
	}

	private boolean startsDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownTranslation = mAbove.getTranslationX();
			mDragging = false;
			mTracking = canStartDrag(mDownX);
			return mTracking;
		case MotionEvent.ACTION_MOVE:
			if (!mTracking) {
				return false;
			}
			if (!mDragging && startsDrag(ev)) {
				mDragging = true;
			}
			if (mDragging) {
				mAbove.animate().cancel();
				mBehind.setVisibility(View.VISIBLE);
				float x = mDownTranslation + ev.getX() - mDownX;
				mAbove.setTranslationX(Math.max(0, Math.min(menuWidth(), x)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				if (mAbove.getTranslationX() > menuWidth() / 2f) {
					showMenu();
				} else {
					showContent();
				}
			} else if (mTracking && mMenuShowing) {
				showContent();
			}
			mTracking = mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				slideTo(mMenuShowing ? menuWidth() : 0);
			}
			mTracking = mDragging = false;
			return true;
		default:
			return mTracking;
		}
	}
}
