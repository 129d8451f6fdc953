/*
 * Supplies an action bar overflow spinner whose closed state is a single icon view and whose
 * drop-down rows are text entries styled by position. Row 0 gets a dark background with green
 * text, row 1 a purchase-history icon, row 2 a logout icon, and all other rows no icon.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookland.R;

import java.util.List;

public class ActionBarOverflowSpinnerAdapter extends GenericAdapter<String> {

	/**
	 * Inflated on the first getView call and then returned for every position, so the closed
	 * spinner looks the same whatever is selected.
	 */
	View icon;
	Context context;
	LayoutInflater inflater;

	
	public ActionBarOverflowSpinnerAdapter(Context context, List<String> itemsList) {
		this.context = context;
		this.items = itemsList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}


	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The convertView argument is ignored and a new row is inflated on each call, so styling
		// set for one position never carries over to another.
		TextView tv = (TextView) inflater.inflate(R.layout.actionbar_overflow_spinner_item, parent,
				false);
		
		String title = items.get(position);

		if (position == 0) {
			tv.setBackgroundResource(R.color.actionbar_overflow_black_items);
			tv.setTextColor(context.getResources().getColor(R.color.green));

		}

		tv.setText(title);
		
		if (position == 1){
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_purchase_history, 0, 0, 0);

		}
		else if (position == 2){
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logout, 0, 0, 0);	
		}
		else{
			// Clears the leading drawable for position 0 and for positions 3 and above.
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
