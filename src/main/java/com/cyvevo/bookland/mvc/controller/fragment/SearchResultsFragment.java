package com.cyvevo.bookland.mvc.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

/**
 * The books found by the store search that {@link com.cyvevo.bookland.mvc.controller.activity.SearchActivity}
 * runs, in pages, with sorting.
 */
public class SearchResultsFragment extends BooksListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		booksListModel = ModelsFactory.getSearchModel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_books_list, container, false);
	}
}
