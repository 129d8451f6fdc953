/*
 * Builds one equally wide text tab per adapter page inside a horizontal scroll view and keeps the
 * marked tab in step with the pager. setViewPager installs its own page-change listener on the
 * pager and relays every event to the delegate set by setOnPageChangeListener; a listener set
 * directly on the pager afterwards would replace it. notifyDataSetChanged rebuilds all tabs from
 * the adapter, reapplying the stored typeface and text size, then marks the current page; the
 * style setters rebuild only once a pager is attached.
 */
package com.cyvevo.bookstall.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.bookstall.R;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter. Tapping a tab shows its page;
 * the tab of the page shown is marked. Page changes are passed on to the listener set here.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private final LinearLayout mTabs;
	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mDelegate;
	private Typeface mTypeface;
	private int mTypefaceStyle;
	private int mTextSizePx;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		mTabs = new LinearLayout(context);
		mTabs.setOrientation(LinearLayout.HORIZONTAL);
		// The strip holds a single row as its only child; setFillViewport stretches the row to the
		// visible width, so the weighted tabs share it when they fit.
		addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markTab(position);
				if (mDelegate != null) {
					mDelegate.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mDelegate != null) {
					mDelegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (mDelegate != null) {
					mDelegate.onPageScrollStateChanged(state);
				}
			}
		});
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegate = listener;
	}

	/** Typeface and style of the tab titles. */
	public void setTypeface(Typeface typeface, int style) {
		mTypeface = typeface;
		mTypefaceStyle = style;
		if (mPager != null) {
			notifyDataSetChanged();
		}
	}

	/** Size of the tab titles, in pixels. */
	public void setTextSize(int textSizePx) {
		mTextSizePx = textSizePx;
		if (mPager != null) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Must follow setViewPager, since mPager is read without a null check. With no adapter, count
	 * is 0 and the strip is left empty.
	 */
	public void notifyDataSetChanged() {
		mTabs.removeAllViews();
		PagerAdapter adapter = mPager.getAdapter();
		int count = adapter != null ? adapter.getCount() : 0;
		for (int i = 0; i < count; i++) {
			// Copied into a final local so each click listener keeps its own page index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			if (mTypeface != null) {
				tab.setTypeface(mTypeface, mTypefaceStyle);
			}
			// Zero, the default, keeps the TextView's own size.
			if (mTextSizePx > 0) {
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizePx);
			}
			int padding = getResources().getDimensionPixelSize(R.dimen.sa_tab_padding);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			mTabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		markTab(mPager.getCurrentItem());
	}

	private void markTab(int position) {
		for (int i = 0; i < mTabs.getChildCount(); i++) {
			TextView tab = (TextView) mTabs.getChildAt(i);
			// A position with no tab leaves all tabs unmarked.
			tab.setSelected(i == position);
			tab.setTextColor(getResources().getColor(i == position ? R.color.sa_tab_selected : R.color.sa_tab_text));
		}
	}
}
