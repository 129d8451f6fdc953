/*
 * Gates the pager's touch handling behind one flag that starts on; while it is off, both touch
 * methods return false without asking the ViewPager, so the page changes only from code.
 */
package com.cyvevo.bookstall.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose pages can be swiped only while swiping is enabled.
 */
public class NoSwipeViewPager extends ViewPager {
	private boolean mSwipeEnabled = true;

	public NoSwipeViewPager(Context context) {
		super(context);
	}

	public NoSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeEnabled(boolean enabled) {
		mSwipeEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mSwipeEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mSwipeEnabled && super.onTouchEvent(ev);
	}
}
