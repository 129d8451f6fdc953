/*
 * Feeds a list view with the user's books, each row showing a cover, title, first contributor and
 * an action button. The button's label and state depend on whether the book has files, whether the
 * shared books loader model has it queued or loading, and whether a file already exists on disk.
 * Each Item is wrapped in an OwnedBookItem that also carries download progress; updateProgress
 * changes that wrapper and returns its row index, and the next getView of that row redraws the
 * bar. Rows are inflated once and later reused through a view holder kept in the row's tag.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.CartItem;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.RealBookFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OwnedBooksListAdapter extends GenericAdapter<OwnedBookItem> {

	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private View.OnClickListener onClickListener;
	/**
	 * Taken from the factory once per adapter; populateItemView asks it whether a book is queued
	 * or loading and in which format.
	 */
	private BooksLoaderModel booksLoaderModel = ModelsFactory.getBooksLoaderModel();
	private Context context;

	public OwnedBooksListAdapter(Context ctx, List<Item> items, ImageLoader imageLoader,
			View.OnClickListener onClickListener) {
		this.inflater = (LayoutInflater) ctx.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = imageLoader;
		this.onClickListener = onClickListener;
		context = ctx;

		setItemsReal(items);
	}

	/**
	 * Rebuilds the wrapper list in the order of newItems, reusing a wrapper from the current list
	 * when one equals the new wrapper, so that it keeps its progress and max. For example, if the
	 * old list holds a wrapper at 30 of 100 for book A and newItems is [A, C], the result is the
	 * old A wrapper with 30/100 followed by a fresh wrapper for C. Lookups use indexOf, so each
	 * new item costs a scan of the old list.
	 */
	public void setItemsReal(List<Item> newItems) {

		List<OwnedBookItem> oldList = getItems();
		List<OwnedBookItem> list = new ArrayList<OwnedBookItem>(newItems.size());
		if (oldList != null) {
			for (Item item : newItems) {
				OwnedBookItem newItem= new OwnedBookItem(item);
				int oldIndex = oldList.indexOf(newItem);
				if(oldIndex >=0) {
					list.add(oldList.get(oldIndex));
				} else {
					list.add(newItem);
				}
			}
		} else {
			for (Item item : newItems) {
				list.add(new OwnedBookItem(item));
			}
		}
		setItems(list);

	}

	/**
	 * Unwraps the OwnedBookItem at position to the Item it holds.
	 */
	public Item getItemReal(int position) {
		OwnedBookItem item = super.getItem(position);
		return item.getItem();
	}

	/**
	 * Stores progress and max on the first wrapper whose item id equals itemId and returns that
	 * wrapper's index. Returns -1 when there are no items or no match. itemId must not be null,
	 * because equals is called on it.
	 */
	public int updateProgress(String itemId, int progress, int max) {
		if (items != null) {
			int i = 0;
			for (OwnedBookItem item : items) {
				if (itemId.equals(item.getItem().getId())) {
					item.setProgress(progress);
					item.setMax(max);
					return i;
				}
				i++;
			}
		}
		return -1;
	}

	private View createItemView(LayoutInflater inflater,
			ViewGroup parent, Integer itemPosition) {

		// The holder caches the child views so populateItemView can skip findViewById when the row
		// is reused; the one click listener is attached here, once per inflated row.
		ItemViewHolder itemHolder = new ItemViewHolder();
		// load the layout
		View convertView = inflater.inflate(R.layout.row_list_owned_book,
				parent, false);

		// interact with UI elements
		itemHolder.coverVIv = (NetworkImageView) convertView
				.findViewById(R.id.iv_row_book_image);
		itemHolder.titleVTv = (TextView) convertView
				.findViewById(R.id.tv_row_book_title);
		itemHolder.authorVTv = (TextView) convertView
				.findViewById(R.id.tv_row_book_author);
		itemHolder.actionBtn = (Button) convertView
				.findViewById(R.id.btn_row_book_action);
		itemHolder.actionBtn.setOnClickListener(onClickListener);
		itemHolder.progressBarV = (ProgressBar) convertView.findViewById(R.id.progress_load);
		itemHolder.progressMsgTv = (TextView) convertView.findViewById(R.id.tv_row_book_load_msg);
		convertView.setTag(itemHolder);
		return convertView;
	}

	@SuppressLint("DefaultLocale")
	public void populateItemView(View convertView, int position) {
		ItemViewHolder itemHolder = (ItemViewHolder) convertView.getTag();

		OwnedBookItem ownedBookItem = items.get(position);
		Item item = ownedBookItem.getItem();
		itemHolder.titleVTv.setText(Html.fromHtml(item.getTitle()));

		String authorname = "";
		if ((item.getContributorsList() != null)
				&& (item.getContributorsList().size() != 0)) {
			authorname = item.getContributorsList().get(0).getName();
		}
		itemHolder.authorVTv.setText(authorname);
		if ((item.getFiles() != null) && item.getFiles().size() != 0) {
			itemHolder.actionBtn.setVisibility(View.VISIBLE);
			// The shared click listener gets no position of its own, so the row position travels
			// in the button's tag.
			itemHolder.actionBtn.setTag(Integer.valueOf(position));

			CartItem cartItem = new CartItem(item.getId());
			// While the book is queued or loading, the button is disabled and reads the loading
			// text plus the upper-cased format if known; format "epub" gives the loading text
			// followed by " EPUB". Otherwise the button offers open when a file of any type
			// exists, and download when none does.
			if (booksLoaderModel.isQueuedOrLoading(cartItem)) {
				itemHolder.actionBtn.setEnabled(false);
				String format = booksLoaderModel.getItemFormat(cartItem);
				if (format != null) {
					format = " " + format.toUpperCase(Locale.ENGLISH);
				} else {
					format = "";
				}
				itemHolder.actionBtn.setText(context.getString(R.string.loading)
						+ format);
			} else {
				itemHolder.actionBtn.setEnabled(true);
				if (FileUtils.isItemFileExist(item, RealBookFile.FileType.ANY)) {
					itemHolder.actionBtn.setText(R.string.open);
				} else {
					itemHolder.actionBtn.setText(R.string.download);
				}
			}
		} else {
			// Books without files get no action button, and it takes no space in the row.
			itemHolder.actionBtn.setVisibility(View.GONE);
		}
		String itemId = item.getId();

		itemHolder.coverVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
		itemHolder.coverVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));
		itemHolder.coverVIv.setImageUrl(item.getPictureUrl(), imageLoader);

		// A max of zero or less means no load is tracked for this row. With max 200 and progress 0
		// the bar is indeterminate; with progress 50 it shows a quarter filled. INVISIBLE rather
		// than GONE keeps the bar's space in the row when it is hidden.
		int max = ownedBookItem.getMax();
		if (max > 0) {
			itemHolder.progressMsgTv.setVisibility(View.VISIBLE);
			itemHolder.progressBarV.setVisibility(View.VISIBLE);
			int progress = ownedBookItem.getProgress();
			itemHolder.progressBarV.setIndeterminate(progress == 0);
			itemHolder.progressBarV.setMax(max);
			itemHolder.progressBarV.setProgress(progress);
		} else {
			itemHolder.progressMsgTv.setVisibility(View.INVISIBLE);
			itemHolder.progressBarV.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Inflates a row only when the list offers no recycled view, then fills it for position in
	 * both cases.
	 */
	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {

		// if convertView is null inflate the layout
		if (convertView == null) {
			convertView = createItemView(inflater, parent, position);
		}
		populateItemView(convertView, position);
		return convertView;
	}

	private class ItemViewHolder {
		private TextView titleVTv;
		private TextView authorVTv;
		private ProgressBar progressBarV;
		private TextView progressMsgTv;
		private NetworkImageView coverVIv;
		private Button actionBtn;
	}

}
