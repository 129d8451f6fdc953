/*
 * Small working replacement of MultiColumnListView from the PinterestLikeAdapterView library
 * (com.huewu.pla), which no registry serves. It lays the adapter's items out in the number of
 * columns it is given, each new item going to the shortest column, with footer views below the
 * columns, and scrolls vertically. Item views are made as they come near the visible part, so an
 * adapter that loads more data when its last items are asked for loads page by page.
 */
package com.huewu.pla.lib;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.huewu.pla.lib.internal.PLA_AdapterView;

public class MultiColumnListView extends PLA_AdapterView<ListAdapter> {

	private static final int DEFAULT_COLUMNS = 2;

	private final ScrollView mScrollView;
	private final LinearLayout mColumnsRow;
	private final LinearLayout mFooters;
	private LinearLayout[] mColumns = new LinearLayout[0];
	/** Height of each column as far as it is known (laid out, or measured when placed). */
	private int[] mColumnHeights = new int[0];

	private ListAdapter mAdapter;
	/** Item views placed so far, item i at index i, and the column each is in. */
	private final List<View> mItemViews = new ArrayList<View>();
	private final List<Integer> mItemColumns = new ArrayList<Integer>();
	private boolean mFillPosted;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebind();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	private final Runnable mFill = new Runnable() {
		@Override
		public void run() {
			mFillPosted = false;
			fill();
		}
	};

	public MultiColumnListView(Context context) {
		this(context, null, 0);
	}

	public MultiColumnListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MultiColumnListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScrollView = new ScrollView(context);
		mScrollView.setFillViewport(true);
		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		mColumnsRow = new LinearLayout(context);
		mColumnsRow.setOrientation(LinearLayout.HORIZONTAL);
		mFooters = new LinearLayout(context);
		mFooters.setOrientation(LinearLayout.VERTICAL);
		body.addView(mColumnsRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		body.addView(mFooters, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mScrollView.addView(body, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(mScrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				fill();
			}
		});
	}

	/** Sets the column count when the view is attached; subclasses choose their own count. */
	protected void setupNumColumns() {
		setupNumColumns(DEFAULT_COLUMNS, true);
	}

	/**
	 * Lays the items out in numColumns columns. With relayout the items already shown are placed
	 * again in the new columns; without it they are dropped and made again from the adapter.
	 */
	protected void setupNumColumns(int numColumns, boolean relayout) {
		numColumns = Math.max(1, numColumns);
		if (numColumns == mColumns.length) {
			return;
		}
		for (LinearLayout column : mColumns) {
			column.removeAllViews();
		}
		mColumnsRow.removeAllViews();
		mColumns = new LinearLayout[numColumns];
		mColumnHeights = new int[numColumns];
		for (int i = 0; i < numColumns; i++) {
			mColumns[i] = new LinearLayout(getContext());
			mColumns[i].setOrientation(LinearLayout.VERTICAL);
			mColumnsRow.addView(mColumns[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		if (relayout) {
			List<View> views = new ArrayList<View>(mItemViews);
			mItemViews.clear();
			mItemColumns.clear();
			for (View view : views) {
				place(view);
			}
		} else {
			mItemViews.clear();
			mItemColumns.clear();
		}
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		reset();
	}

	public void addFooterView(View v) {
		mFooters.addView(v);
	}

	public int getFooterViewsCount() {
		return mFooters.getChildCount();
	}

	/** Drops every item view and starts again from the adapter's first item at the top. */
	public void reset() {
		for (LinearLayout column : mColumns) {
			column.removeAllViews();
		}
		mItemViews.clear();
		mItemColumns.clear();
		mColumnHeights = new int[mColumns.length];
		mScrollView.scrollTo(0, 0);
		updateEmptyStatus();
		requestLayout();
	}

	/** Binds the item views shown again after the adapter's data changed, then fills on. */
	private void rebind() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = mItemViews.size() - 1; i >= count; i--) {
			View view = mItemViews.remove(i);
			mColumns[mItemColumns.remove(i)].removeView(view);
		}
		for (int i = 0; i < mItemViews.size(); i++) {
			View old = mItemViews.get(i);
			LinearLayout column = mColumns[mItemColumns.get(i)];
			View view = mAdapter.getView(i, old, column);
			if (view != old) {
				int index = column.indexOfChild(old);
				column.removeViewAt(index);
				column.addView(view, index);
				setClickListener(view);
				mItemViews.set(i, view);
			}
		}
		updateEmptyStatus();
		requestLayout();
	}

	/** Adds item views while the shortest column ends above the bottom of the visible part. */
	private void fill() {
		if (mAdapter == null || mColumns.length == 0 || getHeight() == 0) {
			return;
		}
		for (int c = 0; c < mColumns.length; c++) {
			if (mColumns[c].getHeight() > 0 && !mColumns[c].isLayoutRequested()) {
				mColumnHeights[c] = mColumns[c].getHeight();
			}
		}
		int bottom = mScrollView.getScrollY() + getHeight() * 3 / 2;
		while (mItemViews.size() < mAdapter.getCount() && mColumnHeights[shortestColumn()] < bottom) {
			int position = mItemViews.size();
			View view = mAdapter.getView(position, null, mColumns[shortestColumn()]);
			setClickListener(view);
			place(view);
		}
	}

	private int shortestColumn() {
		int shortest = 0;
		for (int c = 1; c < mColumnHeights.length; c++) {
			if (mColumnHeights[c] < mColumnHeights[shortest]) {
				shortest = c;
			}
		}
		return shortest;
	}

	/** Puts the next item's view at the end of the shortest column. */
	private void place(View view) {
		int c = shortestColumn();
		mColumns[c].addView(view);
		int width = mColumnsRow.getWidth() / mColumns.length;
		int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mColumnHeights[c] += view.getMeasuredHeight();
		mItemViews.add(view);
		mItemColumns.add(c);
	}

	private void setClickListener(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = mItemViews.indexOf(v);
				if (position >= 0) {
					performItemClick(v, position, mAdapter.getItemId(position));
				}
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setupNumColumns();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!mFillPosted) {
			mFillPosted = true;
			post(mFill);
		}
	}
}
