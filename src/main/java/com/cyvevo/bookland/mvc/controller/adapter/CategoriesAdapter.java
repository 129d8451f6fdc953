/*
 * List rows for categories. Each row uses the row_category layout and shows the category's name
 * and its total book count.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Category;

import java.util.List;

/**
 * Rows of categories: the name and the number of books.
 */
public class CategoriesAdapter extends GenericAdapter<Category> {

	private final LayoutInflater inflater;

	public CategoriesAdapter(Context context, List<Category> categories) {
		inflater = LayoutInflater.from(context);
		// Keeps the given list itself, not a copy, so later changes to that list show after
		// notifyDataSetChanged.
		this.items = categories;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the list view has none to recycle. Recycled rows are rebound
		// with the new category below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_category, parent, false);
		}
		Category category = items.get(position);
		((TextView) convertView.findViewById(R.id.tv_category_name)).setText(category.getName());
		((TextView) convertView.findViewById(R.id.tv_category_count)).setText(Integer.toString(category.getTotalBooksCount()));
		return convertView;
	}
}
