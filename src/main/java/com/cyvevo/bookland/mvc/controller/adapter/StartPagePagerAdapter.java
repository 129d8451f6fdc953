/*
 * Supplies the start page's swipe tabs: one page per entry of the category id array, titled from a
 * parallel string array. An id of zero or less yields the categories list, and any positive id
 * yields the books of that category, so {0, 5} gives the list on page 0 and category 5 on page 1.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cyvevo.bookland.mvc.controller.fragment.CategoriesListFragment;
import com.cyvevo.bookland.mvc.controller.fragment.CategoryBooksFragment;

public class StartPagePagerAdapter extends FragmentStatePagerAdapter {

	private String[] pagerTitles;
	private int[] categories;

	public StartPagePagerAdapter(FragmentManager fragmentManager,
			String[] pagerTitles, int[] tabItemsIdArray) {
		super(fragmentManager);
		this.pagerTitles = pagerTitles;
		this.categories = tabItemsIdArray;
	}

	@Override
	public Fragment getItem(int position) {
		if (categories[position] <= 0)
			return CategoriesListFragment.newInstance();
		else
			return CategoryBooksFragment.newInstance(categories[position]);
	}

	@Override
	public int getCount() {
		return categories.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pagerTitles[position];
	}

	/**
	 * Replaces only the titles; the page count still comes from the category ids, so the new array
	 * must be at least as long.
	 */
	public void setAdapterData(String[] titles) {
		pagerTitles = titles;
	}
}
