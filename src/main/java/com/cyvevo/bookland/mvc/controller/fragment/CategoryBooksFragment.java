/*
 * A books list for one category. It takes that category's books model from ModelsFactory, using
 * the id passed to newInstance, and inflates the shared books list layout.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

/**
 * The books of one category, in pages, with sorting.
 */
public class CategoryBooksFragment extends BooksListFragment {

	private static final String CATEGORY_ID_KEY = "CategoryBooksFragment.category_id";

	public static CategoryBooksFragment newInstance(int categoryId) {
		CategoryBooksFragment fragment = new CategoryBooksFragment();
		Bundle args = new Bundle();
		// The id is kept in the arguments so that onCreate can read it again when the framework
		// recreates the fragment.
		args.putInt(CATEGORY_ID_KEY, categoryId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		booksListModel = ModelsFactory.getCategoryModel(getArguments().getInt(CATEGORY_ID_KEY));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_books_list, container, false);
	}
}
