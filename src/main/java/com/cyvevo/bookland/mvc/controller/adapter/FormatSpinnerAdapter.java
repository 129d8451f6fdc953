/*
 * Drives a spinner over one Item's files, one entry per file. The closed view shows a localized
 * prompt with the selected format's short name. It uses "choose" wording unless the item is paid,
 * not purchased and not stored locally, in which case it uses the buy-in-format wording. Drop-down
 * rows show the format name with a check or download icon. setItem replaces the item and file list
 * but does not notify the spinner itself.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.PurchaseModel;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.RealBookFile;

public class FormatSpinnerAdapter extends GenericAdapter<FileModel> {

	private Context context;
	private LayoutInflater inflater;
	private Item item;
	private PurchaseModel purchaseModel;
	
	public FormatSpinnerAdapter(Context context, Item item) {
		this.context = context;
		this.item = item;
		this.items = item.getFiles();
		// The purchase model is fetched once here and checked on each getView call.
		purchaseModel = ModelsFactory.getPurchaseModel();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setItem(Item item){
		this.item = item;
		this.items = item.getFiles();
	}

	@Override
	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new view is inflated on every call without using convertView, hence the ViewHolder
		// lint suppression.
		TextView tv = (TextView) inflater.inflate(R.layout.spinner_item_simple_padded_left, parent,
				false);
		
		String s = items.get(position).getFileFormat().getShortName().toUpperCase();

		int stringId;
		// A null price and a zero price both count as free.
		if(item.getPrice() != null && !item.getPrice().isZero()){
			if(purchaseModel.isItemPurchased(item.getId()) || FileUtils.isItemFileExist(item, RealBookFile.FileType.FULL)){
				//if book is purchased or exist user already have it  
				stringId = R.string.choose_format;
			}else{
				//book is paid, so show not "choose" but "by in format" 
				stringId = R.string.by_in_format;
			}
		}else{
			//book is free so don't ask to buy it in format
			stringId = R.string.choose_format;
		}
		
		// The uppercase short name fills the string's format argument, so "pdf" becomes "PDF" in
		// the prompt.
		String text = context.getResources().getString(stringId, s);
		tv.setText(text);

		return tv;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Rows are inflated once and then reused through the holder stored in the tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_spinner_formats, parent, false);
			holder.tv = (TextView)convertView.findViewById(R.id.tv_spinner_format_rows_format);	
			holder.iv = (ImageView)convertView.findViewById(R.id.iv_spinner_format_rows_icon);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		FileModel fileModel = items.get(position);
		holder.tv.setText(fileModel.getFileFormat().getShortName().toUpperCase());
		
		// The check looks at the item's full file, not at this row's FileModel, so every row gets
		// the same icon.
		boolean isFormatLoaded = FileUtils.isItemFileExist(item, RealBookFile.FileType.FULL);
		holder.iv.setImageResource((isFormatLoaded ? R.drawable.check_gray : R.drawable.download_icon));

		return convertView;
	}
	
	private class ViewHolder {
		private TextView tv;
		private ImageView iv;
	}
}
