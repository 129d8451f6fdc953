/*
 * Builds a horizontal bar in code: a type button sized to its text, followed by a row of four sort
 * buttons that share the remaining width equally. The two parallel arrays give each sort button
 * its SortType and title by index, so they must keep the same length and order. Listeners are
 * attached through setTypeView and setSortType, which also refresh the buttons' text and marking;
 * until those are called, clicks reach no listener.
 */
package com.cyvevo.bookstall.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

/**
 * The library's bottom bar: a button that switches between list and grid and, when sorting is
 * on, one button per sort type with the current one marked.
 */
public class SaCustomMenuView extends LinearLayout {

	public interface OnTypeViewChangeListener {
		/** Gets the type shown before the switch. */
		void onTypeViewChanged(TypeViewContent typeViewContent);
	}

	public interface OnSortingChangeListener {
		void onSortingChanged(SortType sortType);
	}

	private static final SortType[] SORT_TYPES = {
		SortType.TITLE, SortType.AUTHOR, SortType.TIME_ADDED, SortType.TIME_OPENED
	};
	private static final int[] SORT_TITLES = {
		R.string.sort_title, R.string.sort_author, R.string.sort_time_added, R.string.sort_time_opened
	};

	private final TextView mTypeView;
	private final LinearLayout mSorting;
	/**
	 * Indexed like SORT_TYPES, so a button's position maps straight to its sort type.
	 */
	private final TextView[] mSortViews = new TextView[SORT_TYPES.length];

	public SaCustomMenuView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		mTypeView = newButton();
		mTypeView.setId(R.id.sa_menu_type_view);
		addView(mTypeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		mSorting = new LinearLayout(context);
		mSorting.setOrientation(HORIZONTAL);
		for (int i = 0; i < SORT_TYPES.length; i++) {
			mSortViews[i] = newButton();
			mSortViews[i].setText(SORT_TITLES[i]);
			mSorting.addView(mSortViews[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		addView(mSorting, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
	}

	private TextView newButton() {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine();
		// Same padding and colour resources as the pager tabs, so the bar matches them.
		int padding = getResources().getDimensionPixelSize(R.dimen.sa_tab_padding);
		tv.setPadding(padding, 0, padding, 0);
		tv.setTextColor(getResources().getColor(R.color.sa_tab_text));
		tv.setClickable(true);
		return tv;
	}

	/**
	 * The button names the type it switches to.
	 */
	public void setTypeView(final TypeViewContent typeViewContent, final OnTypeViewChangeListener listener) {
		// A LIST value gives the grid label; any other value, including null, gives the list
		// label.
		mTypeView.setText(typeViewContent == TypeViewContent.LIST ? R.string.view_grid : R.string.view_list);
		mTypeView.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				listener.onTypeViewChanged(typeViewContent);
			}
		});
	}

	public void setWithSorting(boolean withSorting) {
		// GONE removes the row from layout, not just from view.
		mSorting.setVisibility(withSorting ? VISIBLE : GONE);
	}

	public void setSortType(SortType sortType, final OnSortingChangeListener listener) {
		for (int i = 0; i < SORT_TYPES.length; i++) {
			final SortType type = SORT_TYPES[i];
			// A sortType not among the four, or null, leaves every button unmarked; each call also
			// replaces all four click listeners.
			mSortViews[i].setSelected(type == sortType);
			mSortViews[i].setTextColor(getResources().getColor(type == sortType ? R.color.sa_tab_selected : R.color.sa_tab_text));
			mSortViews[i].setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					listener.onSortingChanged(type);
				}
			});
		}
	}
}
