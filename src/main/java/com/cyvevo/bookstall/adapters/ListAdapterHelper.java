/*
 * Builds and fills list rows with a cover, title, author, format label, a date or reading-progress
 * column, a favorite toggle and a multi-choice checkbox. newView caches each row's child views in
 * a holder stored as the row tag. bindBook fills a row from a book, or as a loading placeholder
 * when there is none, and records that holder as current. bindCover, enableMultiChoice and
 * setMultiChoice then act on the current holder, not on the view passed in, so for each row
 * bindBook must come first. Text is reassigned only when it differs, and the date column's tag
 * records which value it shows.
 */
package com.cyvevo.bookstall.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ListAdapterHelper implements IAdapterHelper {

	private static final String EMPTY = "";
	/**
	 * Fixed cover size with bottom-centered gravity and margins, built once and shared by every
	 * row's cover.
	 */
	private final FrameLayout.LayoutParams mLayoutParams;
	private DateUtil mDateUtil;
	private final CharSequence mTextLoading;
	/**
	 * Selects the date column's content: the time added when true, reading progress when false.
	 */
	private boolean mIsShowTimeAdded;
	private int mMultiChoicePressedColor;
	/**
	 * Holder from the latest bindBook; weak so that recycled rows are not kept alive here.
	 */
	private WeakReference<ViewHolder> mCurrentHolderRef;
	private android.view.View.OnClickListener mFavoriteClickListener;
	
	public ListAdapterHelper(Context ctx, View.OnClickListener favoriteClickListener) {
		mDateUtil = new DateUtil(ctx);
		mFavoriteClickListener = favoriteClickListener;
		mTextLoading = ctx.getResources().getText(R.string.loading);
		mMultiChoicePressedColor = ctx.getResources().getColor(R.color.sa_pressed);
		int padding_vertical = ctx.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_padding_vertical);
		int padding_horisontal = ctx.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_padding_horizontal);
		mLayoutParams = new FrameLayout.LayoutParams(ctx.getResources().getDimensionPixelSize(
				R.dimen.sa_list_item_cover_width), ctx.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_height));
		mLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		mLayoutParams.topMargin = padding_vertical;
		mLayoutParams.bottomMargin = padding_vertical;
		mLayoutParams.leftMargin = padding_horisontal;
		mLayoutParams.rightMargin = padding_horisontal;
	}

	public void setShowTimeAdded(boolean isShowTimeAdded) {
		this.mIsShowTimeAdded = isShowTimeAdded;
	}

	public void setOrientation(int orientation) {
		// Different orientations are not supported for this view type
	}

	public boolean isSameTypeViewContent(TypeViewContent typeViewContent) {
		return TypeViewContent.LIST.equals(typeViewContent);
	}

	public View newView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.sa_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.cover = (ImageView) v.findViewById(android.R.id.icon);
		holder.titleView = (TextView) v.findViewById(R.id.book_title);
		holder.authorView = (TextView) v.findViewById(R.id.book_author);
		holder.formatView = (TextView) v.findViewById(R.id.book_format);
		holder.dateView = (TextView) v.findViewById(R.id.book_date);
		holder.favoriteView = (ImageView) v.findViewById(R.id.favorite_toggle);
		holder.check = (CheckBox) v.findViewById(android.R.id.checkbox);
		holder.cover.setLayoutParams(mLayoutParams);
		holder.favoriteView.setOnClickListener(mFavoriteClickListener);
		v.setTag(holder);
		return v;
	}

	public void bindBook(int position, View v, BookT book) {
		ViewHolder holder = (ViewHolder) v.getTag();
		// Each field is compared first, so a rebind of an unchanged row makes no setText calls.
		if (!TextUtils.equals(holder.titleView.getText(), book.getTitle())) {
			holder.titleView.setText(book.getTitle());
		}
		if (!TextUtils.equals(holder.authorView.getText(), book.getAuthor())) {
			holder.authorView.setText(book.getAuthor());
		}
		if (!TextUtils.equals(holder.formatView.getText(), book.getMimeType())) {
			holder.formatView.setText(getFormat(book.getMimeType()));
		}
		if (mIsShowTimeAdded) {
			long timeAdded = book.getTimeAdded();
			// The tag holds the Long time currently shown. An Integer tag from progress mode or a
			// null tag fails the instanceof test and forces a refresh.
			if (!(holder.dateView.getTag() instanceof Long) || ((Long)holder.dateView.getTag()).longValue() != timeAdded) {
				holder.dateView.setText(mDateUtil.getFormatedTime(timeAdded));
				holder.dateView.setTag(Long.valueOf(timeAdded));
			}
		} else {
			// Completion is a fraction that is rounded to whole percent and clamped to 0..100. For
			// example, 0.456 shows "46 %", 0.004 rounds to 0, and 1.7 clamps to 100.
			int percent = Math.round(book.getComplete() * 100);
			if (percent < 0) {
				percent = 0;
			}
			if (percent > 100) {
				percent = 100;
			}
			// Zero progress leaves the column blank and clears the tag, so the next nonzero value
			// is always written.
			if (percent == 0) {
				holder.dateView.setText(EMPTY);
				holder.dateView.setTag(null);
			} else if (!(holder.dateView.getTag() instanceof Integer) || ((Integer)holder.dateView.getTag()).intValue() != percent) {
				holder.dateView.setText(percent + " %");
				holder.dateView.setTag(Integer.valueOf(percent));
			}
		}
		holder.favoriteView.setClickable(true);
		holder.favoriteView.setImageResource(book.isFavorite() ? R.drawable.sa_favorite_on : R.drawable.sa_favorite_off);
		holder.favoriteView.setVisibility(View.VISIBLE);
		// The position tag lets the shared favorite listener tell which row's toggle was tapped.
		holder.favoriteView.setTag(Integer.valueOf(position));
		mCurrentHolderRef = new WeakReference<ViewHolder>(holder);
	}

	/**
	 * Placeholder for a row whose book is not yet available: clears the title, format and date,
	 * shows the loading text as the author, and hides the favorite toggle.
	 */
	public void bindBook(int position, View v) {
		ViewHolder holder = (ViewHolder) v.getTag();
		if (!TextUtils.isEmpty(holder.titleView.getText())) {
			holder.titleView.setText(EMPTY);
		}
		if (!TextUtils.equals(holder.authorView.getText(), mTextLoading)) {
			holder.authorView.setText(mTextLoading);
		}
		if (!TextUtils.isEmpty(holder.formatView.getText())) {
			holder.formatView.setText(EMPTY);
		}
		if (!TextUtils.isEmpty(holder.dateView.getText())) {
			holder.dateView.setText(EMPTY);
			holder.dateView.setTag(null);
		}
		holder.favoriteView.setClickable(false);
		holder.favoriteView.setVisibility(View.INVISIBLE);
		holder.favoriteView.setTag(Integer.valueOf(position));
		mCurrentHolderRef = new WeakReference<ViewHolder>(holder);
	}

	public void bindCover(View v, Bitmap bitmap) {
		// The view argument is ignored; the cover goes to the holder from the latest bindBook,
		// which must have run for this same row.
		ViewHolder holder = mCurrentHolderRef.get();
		if (holder != null) {
			holder.setCover(bitmap);
		}
	}

	@Override
	public void enableMultiChoice(boolean multiChoiceEnabled) {
		ViewHolder holder = mCurrentHolderRef.get();
		if (holder != null) {
			holder.check.setVisibility(multiChoiceEnabled ? View.VISIBLE : View.INVISIBLE);
			// While multi-choice is on, the favorite toggle stops accepting clicks.
			holder.favoriteView.setClickable(!multiChoiceEnabled);
		}
	}

	@Override
	public void setMultiChoice(boolean multiChoice) {
		ViewHolder holder = mCurrentHolderRef.get();
		if (holder != null) {
			holder.check.setChecked(multiChoice);
		}
	}

	@Override
    public int getMultiChoicePressedColor() {
	    return mMultiChoicePressedColor;
    }

	
	/**
	 * Drops the first character of the extension found for the MIME type and upper-cases the rest
	 * in the default locale, so ".pdf" would become "PDF". With no extension, the raw MIME type is
	 * shown, or empty text for null.
	 */
	private String getFormat(String mimeType) {
		String format = GlobalUtils.getExtension(mimeType);
		if (!TextUtils.isEmpty(format)) {
			format = format.substring(1).toUpperCase(Locale.getDefault());
		} else {
			if (mimeType != null) {
				format = mimeType;
			} else {
				format = EMPTY;
			}
		}
		return format;
	}

	/**
	 * Formats a time added for display, reusing its date and time formats and one string builder
	 * across calls.
	 */
	private static class DateUtil {
		/**
		 * Refreshed to the current time on each call. Times on the same calendar day show only the
		 * time; other days show date and time.
		 */
		private Calendar mToday = Calendar.getInstance();
		private DateFormat mDataFormat;
		private DateFormat mTimeFormat;
		private StringBuilder mTimeFormatStringBuilder = new StringBuilder();
		private static final String SPACE = " ";

		public DateUtil(Context c) {
			// Both formats follow the device locale, and the time format also follows its 12 or 24
			// hour setting.
			mDataFormat = android.text.format.DateFormat.getDateFormat(c);
			mTimeFormat = android.text.format.DateFormat.getTimeFormat(c);
			mToday.set(Calendar.HOUR_OF_DAY, 0);
			mToday.set(Calendar.MINUTE, 0);
			mToday.set(Calendar.SECOND, 0);
			mToday.set(Calendar.MILLISECOND, 0);
		}
		
		/**
		 * The argument is in seconds and is multiplied by 1000 for the calendar. Only the year and
		 * day of year are compared with now: a match gives just the time, otherwise the result is
		 * the date, a space and the time.
		 */
		private String getFormatedTime(long timeAddedInSecond) {
			Calendar cCurrent = Calendar.getInstance();
			cCurrent.setTimeInMillis(timeAddedInSecond * 1000);
			Date currentDate = cCurrent.getTime();
			mTimeFormatStringBuilder.setLength(0);
			mToday.setTimeInMillis(System.currentTimeMillis());
			if (cCurrent.get(Calendar.YEAR) != mToday.get(Calendar.YEAR)
					|| cCurrent.get(Calendar.DAY_OF_YEAR) != mToday.get(Calendar.DAY_OF_YEAR)) {
				mTimeFormatStringBuilder.append(mDataFormat.format(currentDate)).append(SPACE);
			}
			mTimeFormatStringBuilder.append(mTimeFormat.format(currentDate));
			return mTimeFormatStringBuilder.toString();
		}
	}

	static class ViewHolder {
		ImageView cover;
		TextView titleView;
		TextView authorView;
		TextView formatView;
		TextView dateView;
		CheckBox check;
		ImageView favoriteView;
		WeakReference<Bitmap> bitmapRef;

		void setCover(Bitmap bitmap) {
			// Reassigns the image only when a different bitmap instance arrives or the weak
			// reference has been cleared.
			if (bitmapRef == null || bitmapRef.get() != bitmap) {
				bitmapRef = new WeakReference<Bitmap>(bitmap);
				cover.setImageBitmap(bitmap);
			}
		}
	}

}
