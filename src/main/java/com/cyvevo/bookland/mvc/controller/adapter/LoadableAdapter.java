/*
 * Base adapter for paged lists of T. Each getView call first asks the listener for the next pack
 * when the position is near the end. It then reuses the given row or has the subclass create one,
 * and has the subclass fill it. Subclasses share the purchase model and the placeholder drawable
 * type defined here.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.PurchaseModel;

import java.util.List;

public abstract class LoadableAdapter<T> extends GenericAdapter<T> {
	
	/**
	 * A load is requested once fewer than this many items remain from the requested position to
	 * the end of the list.
	 */
	private static final int NEXT_PACK_LOAD_TRESH_HOLD = 10;
	
	private LayoutInflater inflater;
	private AdapterListener adapterListener;
	protected PurchaseModel purchaseModel;

	public LoadableAdapter(Context context, List<T> items){
		this(context, items, null);
	}
	
	public LoadableAdapter(Context context, List<T> items,
			AdapterListener adapterListener) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.adapterListener = adapterListener;
		purchaseModel = ModelsFactory.getPurchaseModel();
	}
	
	public void setAdapterListener(AdapterListener adapterListener) {
		this.adapterListener = adapterListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Runs before the row is built, so loading can start while the user is still a few rows
		// from the end.
		loadNextPackIfNeeded(position);
		if(convertView == null){
			convertView = createItemView(inflater, parent);
		}
		populateItemView(convertView, position);
		return convertView;
	}

	private void loadNextPackIfNeeded(int position){
		// With 50 items, position 41 leaves 9 (request) and position 40 leaves 10 (none). An empty
		// list or a null listener never triggers. Every qualifying getView call repeats the
		// request, so the listener must ignore duplicates.
		if((adapterListener != null) && ((items.size() != 0) && ((items.size() - position) < NEXT_PACK_LOAD_TRESH_HOLD))){
			adapterListener.loadNextPackIfNotLoaded();
		}
	}
	
	protected abstract View createItemView(LayoutInflater inflater, ViewGroup parent);
	protected abstract void populateItemView(View convertView, int position);
	
	/**
	 * Solid-color drawable that reports a set intrinsic size, so an image view sizes the
	 * placeholder like the expected cover; the -1 defaults mean no intrinsic size.
	 */
	protected static class CustomColorDrawable extends ColorDrawable{
		
		int width = -1;
		int height = -1;
		
		public CustomColorDrawable(int w, int h, int color) {
			super(color);
			this.width = w;
			this.height = h;
		}
		
		@Override
		public int getIntrinsicWidth() {
			return width;
		}
		
		@Override
		public int getIntrinsicHeight() {
			return height;
		}
		
	}
	
	public interface AdapterListener{
		public void loadNextPackIfNotLoaded();
	}	
}
