/*
 * Binds Item models to list rows showing a cover, a title, an author line and a price, on top of
 * LoadableAdapter's row reuse and paging. createItemView inflates a row and stores a holder as its
 * tag, and populateItemView fills it for a position. The author line puts the item's file format
 * identifiers in brackets before the first contributor's name. The cover placeholder is at least
 * as tall as the row's minimum height. The cover is reloaded only when its URL changes.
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
import com.cyvevo.bookland.models.Contributor;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.util.CurrencyUtils;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.StringUtils;

import java.util.List;

public class BooksListAdapter extends LoadableAdapter<Item>{
	
	private ImageLoader imageLoader;
	private Context context;

	/**
	 * Passes a null listener, so this adapter never asks for more pages.
	 */
	public BooksListAdapter(Context context, List<Item> items, ImageLoader imageLoader) {
		this(context, items, null, imageLoader);
	}

	public BooksListAdapter(Context context, List<Item> items, AdapterListener adapterListener, ImageLoader imageLoader) {
		super(context, items, adapterListener);
		this.imageLoader = imageLoader;	
		this.context = context;
	}
	
	@Override
	protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
		// The holder is kept as the view's tag for reuse in populateItemView.
		ItemViewHolder itemHolder = new ItemViewHolder();
		View convertView = inflater.inflate(R.layout.row_list_book, parent, false);
		itemHolder.coverVIv = (NetworkImageView) convertView.findViewById(R.id.iv_row_book_image);
		itemHolder.titleVTv = (TextView) convertView.findViewById(R.id.tv_row_book_title);
		itemHolder.authorVTv = (TextView) convertView.findViewById(R.id.tv_row_book_author);
		itemHolder.priceVTv = (TextView) convertView.findViewById(R.id.tv_row_book_price);
		convertView.setTag(itemHolder);
		return convertView;
	}

	@Override
	protected void populateItemView(View convertView, int position) {
		ItemViewHolder itemHolder = (ItemViewHolder)convertView.getTag();
		Item item = items.get(position);
		itemHolder.titleVTv.setText(Html.fromHtml(item.getTitle()));
		itemHolder.priceVTv.setTag(item);
		String authorname = "";

		// Only the first contributor is shown; with no contributors the name stays empty.
		if(item.getContributorsList() != null && item.getContributorsList().size() != 0){
			Contributor contributor = item.getContributorsList().get(0);
			authorname = contributor.getName();
		} 
		// Builds a bracketed, comma-separated list of format identifiers in front of the name. For
		// example, identifiers A and B with author X give "[A,B] X".
		if(item.getFiles()!=null && item.getFiles().size()!=0){
			//add formats
			String formats = "[";
			for(FileModel f : item.getFiles()){
				// The string holds more than the opening bracket only after the first identifier
				// is added, so a comma goes before every identifier except the first.
				if(formats.length() > 1){
					formats+=",";
				} 
				formats += f.getFileFormat().getIdentifier();
			}
			formats+="] ";
			authorname = formats+authorname;
		}
		itemHolder.authorVTv.setText(authorname);

		// Purchased wins over free, and free wins over a price. The text is cleared otherwise, so
		// a reused row does not show a stale price.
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
	
		// getDimension returns pixels as a float; the cast to int truncates it.
		int minH = (int)context.getResources().getDimension(R.dimen.row_book_min_height);
		
		int w,h;
		// Without a server size, the placeholder is the picture-width dimension by the minimum row
		// height.
		if(item.getListPictureSize() == null){
			w = (int)context.getResources().getDimension(R.dimen.row_book_picture_width);
			h = minH;
		}else{
			w = item.getListPictureSize().getWidth();
			h = item.getListPictureSize().getHeight();
		}
		// Raises short covers to the minimum height. For example, a 100x80 size with minH 120
		// becomes 100x120.
		if(h <= minH){
			h = minH;
		}
		//default item cover
		Drawable defaultImageDrawable = new CustomColorDrawable(w, h, Color.TRANSPARENT);
		
		String itemId = item.getId();
		itemHolder.coverVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
		itemHolder.coverVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));
		
		//prevent viewHolder reinitialization on same model (to prevent blinking)
		String previousUrl = itemHolder.coverVIv.getImageUrl();
		// Unlike the grid cell, only the default drawable is replaced here. The image shown now
		// stays until the loader sets the new one.
		if(StringUtils.isEmpty(previousUrl) || !previousUrl.equals(item.getPictureUrl())){
			itemHolder.coverVIv.setDefaultImageDrawable(defaultImageDrawable);
			itemHolder.coverVIv.setImageUrl(item.getPictureUrl(), imageLoader);
		}
	}

	private class ItemViewHolder {
		private NetworkImageView coverVIv;
		private TextView titleVTv;
		private TextView authorVTv;
		private TextView priceVTv;
	}

}
