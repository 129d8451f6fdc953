/*
 * Supplies the overflow spinner for the owned-books screen. The closed state is a single icon
 * view, and drop-down rows are text entries. Row 0 gets a dark background with green text, row 1
 * gets a logout icon, and all other rows have no icon.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookland.R;

import java.util.List;

public class OwnedBooksActionBarOverflowSpinnerAdapter extends GenericAdapter<String> {

	/**
	 * Inflated on the first getView call and reused for every position afterwards.
	 */
	View icon;
	Context context;
	LayoutInflater inflater;

	
	public OwnedBooksActionBarOverflowSpinnerAdapter(Context context, List<String> itemsList) {
		this.context = context;
		this.items = itemsList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}


	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated each time without using convertView, so position styling never
		// leaks into other rows.
		TextView tv = (TextView) inflater.inflate(R.layout.actionbar_overflow_spinner_item, parent,
				false);
		
		String title = items.get(position);

		if (position == 0) {
			tv.setBackgroundResource(R.color.actionbar_overflow_black_items);
			tv.setTextColor(context.getResources().getColor(R.color.green));
		}

		tv.setText(title);
		
		if (position == 1){
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logout, 0, 0, 0);	
		}
		else{
			// Clears the leading drawable for every row except row 1.
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		return tv;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (icon == null) {
			icon = inflater.inflate(R.layout.actionbar_overflow_icon_spinner_handler, parent, false);
		}
		return icon;
	}

	
}
