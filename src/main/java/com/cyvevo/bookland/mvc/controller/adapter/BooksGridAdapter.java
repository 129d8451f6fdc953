/*
 * Binds Item models to grid cells showing a cover, a title and a price, on top of
 * LoadableAdapter's row reuse and paging. createItemView inflates a cell and stores a holder as
 * its tag, and populateItemView reads that holder back to fill the cell for a position. Price text
 * comes from the shared purchase model, the free flag or the price, in that order. Volley's
 * NetworkImageView loads the cover, and the load is skipped when the cell already shows the item's
 * URL.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.util.CurrencyUtils;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.StringUtils;

import java.util.List;

public class BooksGridAdapter extends LoadableAdapter<Item>{

	/**
	 * Volley loader handed to the cover view whenever a new cover URL is set.
	 */
	private ImageLoader imageLoader;
	private Context context;

	public BooksGridAdapter(Context context, List<Item> items, ImageLoader imageLoader) {
		super(context, items);
		this.imageLoader = imageLoader;
		this.context = context;
	}
	
	/**
	 * Same as the other constructor, but with a listener that LoadableAdapter asks for the next
	 * pack near the end of the list.
	 */
	public BooksGridAdapter(Context context, List<Item> items, AdapterListener adapterListener,	ImageLoader imageLoader) {
		super(context, items, adapterListener);
		this.imageLoader = imageLoader;
		this.context = context;
	}


	@Override
	protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
		View convertView
		= inflater.inflate(R.layout.row_grid_book, parent, false);
		// The holder is stored as the view's tag, so a reused cell is refilled without calling
		// findViewById again.
		ItemViewHolder holder = new ItemViewHolder();
		holder.coverVIv = (NetworkImageView)convertView.findViewById(R.id.iv_row_book_image);
		holder.titleVTv = (TextView)convertView.findViewById(R.id.tv_row_book_title);
		holder.priceVTv = (TextView)convertView.findViewById(R.id.tv_row_book_price);
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	protected void populateItemView(View convertView, int position) {
		ItemViewHolder itemHolder = (ItemViewHolder)convertView.getTag();
		Item item = items.get(position);
		itemHolder.titleVTv.setText(Html.fromHtml(item.getTitle()));
		itemHolder.priceVTv.setTag(item);
		
		// Purchased wins over free, and free wins over a price. With none of these the text is
		// cleared, so a reused cell does not keep the previous item's price.
		if(purchaseModel.isItemPurchased(item.getId())){
			itemHolder.priceVTv.setText(R.string.purchased);
		}else if(item.isFree()){
			itemHolder.priceVTv.setText(R.string.free);
		}else if(item.getPrice() != null){
			String currencySymbol = CurrencyUtils.getCurrencySymbol(item.getPrice().getCurrency());
			itemHolder.priceVTv.setText(StringUtils.getMoneyString(item.getPrice(), currencySymbol));
		}else{
			itemHolder.priceVTv.setText("");
		}

		//showing default cover
		int w,h;
		// The placeholder uses the server's list picture size when present. Otherwise it is
		// square: a grid cover width of 200 gives a 200x200 placeholder.
		if(item.getListPictureSize() != null){
			w = item.getListPictureSize().getWidth();
			h = item.getListPictureSize().getHeight();
		}else{
			w = h = ItemCoverUtils.getGridItemsCoversWidth(context);
		}

		String itemId = item.getId();
		itemHolder.coverVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
		itemHolder.coverVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));

		//prevent viewHolder reinitialization on same model (to prevent blinking)
		String previousUrl = itemHolder.coverVIv.getImageUrl();
		// Reloads when the view has no URL yet or holds a different one. Both the default and the
		// current drawable are set to the transparent placeholder, so the old cover disappears
		// while the new one loads.
		if(StringUtils.isEmpty(previousUrl) || !previousUrl.equals(item.getPictureUrl())){
			Drawable defaultImageDrawable = new CustomColorDrawable(w, h, Color.TRANSPARENT);
			
			itemHolder.coverVIv.setDefaultImageDrawable(defaultImageDrawable);
			itemHolder.coverVIv.setImageDrawable(defaultImageDrawable);
			itemHolder.coverVIv.setImageUrl(item.getPictureUrl(), imageLoader);
		}
	}

	/**
	 * Tells the AdapterView that each item's id stays tied to that item when the data changes.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Holds a cell's child views, looked up once in createItemView.
	 */
	private class ItemViewHolder {
		private NetworkImageView coverVIv;
		private TextView titleVTv;
		private TextView priceVTv;
	}
}
