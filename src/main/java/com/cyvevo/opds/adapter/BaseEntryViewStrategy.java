/*
 * Base for the strategies an EntryCursorAdapter uses to create and fill its rows, with a separate
 * create/bind pair for feed rows and for book rows that subclasses must supply. Subclasses also
 * share the folder-icon image options and the tagged-text helper.
 */
package com.cyvevo.opds.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cyvevo.opds.R;
import com.cyvevo.opds.util.Util;

public abstract class BaseEntryViewStrategy {
	
	/**
	 * Shared by all subclasses: the folder icon stands in while an image loads and when its URI is
	 * empty, and images are cached in memory only, never on disc.
	 */
	protected static final DisplayImageOptions feedDisplayImageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.opds_ic_folder).showImageForEmptyUri(R.drawable.opds_ic_folder)
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.decodingOptions(new BitmapFactory.Options())
		.build();

	
	protected EntryCursorAdapter adapter;

	
	public BaseEntryViewStrategy(EntryCursorAdapter adapter) {
		this.adapter = adapter;
	}
	
	protected abstract View newFeedView(Context context, Cursor cursor);
	
	protected abstract void bindFeedView(View view, Context context, Cursor cursor);
	
	protected abstract View newBookView(Context context, Cursor cursor);
	
	protected abstract void bindBookView(View view, Context context, Cursor cursor);
	
	/**
	 * Reads the text column and, if it is not empty, formats it through Util.formatTextWithTags
	 * with the flag column read as a boolean (1 gives true, 0 gives false); a null or empty text
	 * is set unchanged.
	 */
	protected void setTextWithTags(TextView textView, Cursor cursor, int textIndex, int textWithTagIndex) {
		String title = cursor.getString(textIndex);
		if (!TextUtils.isEmpty(title)) {
			textView.setText(Util.formatTextWithTags(title, cursor.getInt(textWithTagIndex) > 0));
		} else {
			textView.setText(title);
		}
	}

}
