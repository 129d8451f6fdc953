/*
 * A BaseAdapter whose count and items come from a replaceable list. Each item's id is its
 * position.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items; subclasses build the views.
 */
public abstract class GenericAdapter<T> extends BaseAdapter {

	/**
	 * Starts empty so that getCount returns 0 before setItems is called.
	 */
	protected List<T> items = new ArrayList<T>();

	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
