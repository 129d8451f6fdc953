/*
 * Fills the stack widget of LastReadStackScrollableProvider from the CoverProvider rows stored
 * under that provider's component name, most recently opened first. The service hands out a
 * LastReadFactory. The factory's onDataSetChanged reloads the rows into a list of Items, which is
 * its only state and is what getCount and getViewAt read. getViewAt turns one Item into a row
 * layout. The row shows the cover image or, lacking one, the author and title as text, plus a
 * click fill-in intent that opens the book file.
 */
package com.cyvevo.reader.appwidgets;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.dataholder.CoverSizes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the stack of LastReadStackScrollableProvider with the CoverProvider rows stored for it,
 * the most recently opened book first.
 */
public class LastReadScrollableWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new LastReadFactory(getApplicationContext());
	}

	private static class Item {
		String author, title, coverPath, bookPath;
	}

	private static class LastReadFactory implements RemoteViewsFactory {
		private final Context mContext;
		private final List<Item> mItems = new ArrayList<Item>();

		LastReadFactory(Context context) {
			mContext = context;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			// Clearing first means a null cursor leaves an empty list rather than the previous
			// rows.
			mItems.clear();
			ComponentName cn = new ComponentName(mContext, LastReadStackScrollableProvider.class);
			// Only rows whose component_name equals this provider's flattened name are read,
			// ordered by time_opened descending, so position 0 is the book opened last.
			Cursor c = mContext.getContentResolver().query(CoverProvider.DATA_URI, null,
					"component_name = ?", new String[] {cn.flattenToString()},
					"time_opened DESC");
			if (c != null) {
				while (c.moveToNext()) {
					Item item = new Item();
					item.author = c.getString(c.getColumnIndex("author"));
					item.title = c.getString(c.getColumnIndex("title"));
					item.coverPath = c.getString(c.getColumnIndex("cover_path"));
					item.bookPath = c.getString(c.getColumnIndex("book_filepath"));
					mItems.add(item);
				}
				c.close();
			}
		}

		@Override
		public void onDestroy() {
			mItems.clear();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			Item item = mItems.get(position);
			RemoteViews views = new RemoteViews(mContext.getPackageName(),
					R.layout.stack_widget_last_read_item);
			// With a cover path the image view is shown and the default text view hidden; without
			// one it is the other way round.
			if (!TextUtils.isEmpty(item.coverPath)) {
				Resources res = mContext.getResources();
				CoverSizes cs = new CoverSizes(res.getDimensionPixelSize(R.dimen.stack_cover_width),
						res.getDimensionPixelSize(R.dimen.stack_cover_height));
				views.setViewVisibility(R.id.appw_book_cover_default_id, View.GONE);
				views.setViewVisibility(R.id.image_id, View.VISIBLE);
				views.setImageViewUri(R.id.image_id, CoverProvider.getUriForBookCover(cs, item.coverPath));
			} else {
				views.setViewVisibility(R.id.appw_book_cover_default_id, View.VISIBLE);
				views.setViewVisibility(R.id.image_id, View.GONE);
				// Fallback text is the author and title on two lines, e.g. "A. Author\nTitle".
				// With neither of them it is the book path, and with none of the three it stays
				// empty.
				String text = TextUtils.isEmpty(item.author) ? "" : item.author + "\n";
				if (!TextUtils.isEmpty(item.title))
					text += item.title;
				if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(item.bookPath))
					text = item.bookPath;
				views.setTextViewText(R.id.appw_book_cover_default_id, text);
			}
			// The fill-in intent is merged into the provider's click template, so each row opens
			// its own file; rows without a book path get none.
			if (!TextUtils.isEmpty(item.bookPath)) {
				// Filled into the provider's template, which starts ClickAppWidgetHelper.
				Intent fillIn = new Intent(Intent.ACTION_VIEW);
				fillIn.addCategory(Intent.CATEGORY_DEFAULT);
				fillIn.setData(Uri.fromFile(new File(item.bookPath)));
				views.setOnClickFillInIntent(R.id.click_cover_id, fillIn);
			}
			return views;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, which is why hasStableIds is false: after a reload the same
			// position can hold another book.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
	}
}
