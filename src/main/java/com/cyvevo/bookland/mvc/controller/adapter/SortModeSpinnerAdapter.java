/*
 * Spinner adapter over every SortOption, labelled from the store_sort_modes string array. The
 * closed view and the drop-down rows share one bind step and differ only in the platform layout
 * they use.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.network.CommunicationManager.SortOption;

import java.util.Arrays;

/**
 * The sort orders, in the order of {@link SortOption#values()}, so a position is an ordinal.
 */
public class SortModeSpinnerAdapter extends GenericAdapter<SortOption> {

	private final Context context;
	private final LayoutInflater inflater;
	private final String[] names;

	public SortModeSpinnerAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Labels are looked up by enum ordinal. The array must hold a name for each SortOption in
		// declaration order; reordering the enum changes which label each option shows.
		names = context.getResources().getStringArray(R.array.store_sort_modes);
		this.items = Arrays.asList(SortOption.values());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(android.R.layout.simple_spinner_item, position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
	}

	private View bind(int layout, int position, View convertView, ViewGroup parent) {
		// Both platform spinner layouts have a TextView as their root, which makes this cast hold.
		TextView tv = (TextView) (convertView != null ? convertView : inflater.inflate(layout, parent, false));
		tv.setText(names[items.get(position).ordinal()]);
		return tv;
	}
}
