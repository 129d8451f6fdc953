/*
 * Backs a two-page pager: page 0 is the categories start page, and page 1 lists the books of the
 * category given at construction. Page titles come from resources through ApplicationContainer's
 * context rather than a constructor argument. FragmentStatePagerAdapter calls getItem only when it
 * needs a fragment for a page.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.mvc.controller.fragment.CategoriesStartPageFragment;
import com.cyvevo.bookland.mvc.controller.fragment.CategoryBooksFragment;
import com.cyvevo.bookland.util.ApplicationContainer;

public class CategoriesPagerAdapter extends FragmentStatePagerAdapter {

	private Category category;

	public CategoriesPagerAdapter(FragmentManager fm, Category category) {
		super(fm);
		this.category = category;
	}


	@Override
	public Fragment getItem(int position) {
		// The category id is read only when page 1 is built, so category must be non-null by then.
		return position == 0 ? CategoriesStartPageFragment.newInstance() :
			CategoryBooksFragment.newInstance(category.getId());
	}


	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {

		Resources res = ApplicationContainer.getContext().getResources();

		// Every position other than 0 gets the all-books title.
		return  position == 0 ? res.getString(R.string.categories_title_name) :res.getString(R.string.all_books_title_name);
	
	}
	
	
	
}
