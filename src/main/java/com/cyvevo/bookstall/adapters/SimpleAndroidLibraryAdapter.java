/*
 * A library adapter that delegates building and filling each row or cell to an IAdapterHelper,
 * using a list helper by default. onGetView takes the book and cover from the UI handler's caches.
 * Sample and preinstalled covers are stamped with a diagonal label band, and the default cover is
 * shown while a missing one is queued. The multi-choice state is applied last. Check states live
 * in a map keyed by book id that exists only while the choice mode is not none, and only
 * multiple-choice mode reads or writes it.
 */
package com.cyvevo.bookstall.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.bookstall.simpleandroid.SaConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SimpleAndroidLibraryAdapter extends BaseLibraryAdapter {

	private static final boolean DBG_DRAW_EXTRACT = false;
	/**
	 * The string "true", compared against a book's sample tag value.
	 */
	private static final String TRUE = Boolean.toString(true);

	private IAdapterHelper mAdapterHelper;
	/**
	 * Cover shown for rows with no cached book or no cached cover yet; the drawable must be a
	 * BitmapDrawable for the cast.
	 */
	private final Bitmap mDefaultCover;
	/**
	 * Overwritten on each onGetView call, so these describe the row bound most recently.
	 */
	protected boolean isSample = false;
	protected boolean isPreinstalled = false;
	private final int mTextExtractColor = Color.WHITE;
	private final int mLineExtractColor;

	// Cover sizes taken from the SimpleAndroid config
	private final CoverSizes mCoverSizes;

	// For CheckedList item
	private int mChoiceMode;
	/**
	 * Book id to checked flag; unchecked ids may stay in the map with false.
	 */
	private HashMap<Long, Boolean> mCheckStates;

	public SimpleAndroidLibraryAdapter(Context ctx, TypeViewContent typeViewContent, ContentContext contentContext, SaConfig config) {
		super(ctx, typeViewContent, contentContext);
		mCoverSizes = new CoverSizes(config.imageWidth, config.imageHeight);
		mDefaultCover = ((BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sa_dummy_thumbnail)).getBitmap();
		mChoiceMode = ListView.CHOICE_MODE_NONE;
		// A null helper selects a list helper with no favorite listener.
		setAdapterHelper(ctx, null);

		// This single paint is shared by all label drawing; getSampledBitmap resets its stroke
		// width, text size and color on each call.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Align.CENTER);
		mLineExtractColor = mContext.getResources().getColor(R.color.cultura_light_blue);
	}
	
	public void setAdapterHelper(Context ctx, IAdapterHelper helper) {
		if (helper == null) {
			mAdapterHelper = new ListAdapterHelper(ctx, null);
		} else {
			mAdapterHelper = helper;
		}
	}

	public IAdapterHelper getAdapterHelper() {
		return mAdapterHelper;
	}

	public void setChoiceMode(int choiceMode) {
		// The map survives changes between modes other than none and is discarded on switching to
		// none. The adapter is notified even when the mode is unchanged.
		if (mChoiceMode != choiceMode) {
			mChoiceMode = choiceMode;
			if (mChoiceMode != ListView.CHOICE_MODE_NONE) {
				if (mCheckStates == null) {
					mCheckStates = new HashMap<Long, Boolean>();
				}
			} else {
				mCheckStates = null;
			}
		}
		notifyDataSetChanged();
	}

	public void setItemChecked(long id, boolean value) {
		// Only multiple-choice mode records checks, and rows are redrawn only when the stored
		// value actually changes.
		if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
			Boolean wasChecked = mCheckStates.get(id);
			boolean oldValue = wasChecked != null ? wasChecked.booleanValue() : false;
			mCheckStates.put(id, value);
			if (oldValue != value) {
				notifyDataSetChanged();
			}
		}
	}

	public int getCheckedItemCount() {
		int result = 0;
		if (mCheckStates != null) {
			for (Boolean item : mCheckStates.values()) {
				// Only true entries are counted, because false entries remain in the map.
				if (item) {
					result++;
				}
			}
		}
		return result;
	}

	public Set<Long> getCheckedItemSet() {
		Set<Long> items = new HashSet<Long>();
		if (mCheckStates != null) {
			for (Long item : mCheckStates.keySet()) {
				if (mCheckStates.get(item)) {
					items.add(item);
				}
			}
		}
		return items;
	}

	/**
	 * Toggles the clicked id, with an absent id becoming checked, and returns true only when
	 * multiple-choice mode consumed the click.
	 */
	public boolean performItemClick(int position, long id) {
		boolean result =  false;
		if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
			result = true;
			Boolean oldValue = mCheckStates.get(id);
			boolean changableValue = true;
			if (oldValue != null) {
				changableValue = !oldValue;
			}
			setItemChecked(id, changableValue);
		}
		return result;
	}

	public void setOrientation(int orientation) {
		mAdapterHelper.setOrientation(orientation);
	}

	/**
	 * Measures each character at the given size and returns how much glyph heights vary relative
	 * to the tallest. For example, heights 20 and 15 give (20 - 15) / 20 = 0.25.
	 */
	private float getOptimCoeffForTextSize(String text, float textSize) {
		float minHeight = -1;
		float maxHeight = -1;

		Paint paint = new Paint();
		paint.setTextSize(textSize);
		Rect bounds = new Rect();

		char[] arrayChar = text.toCharArray();

		for (int i = 0; i < text.length(); i++) {
			paint.getTextBounds(arrayChar, i, 1, bounds);
			if (minHeight < 0) {
				minHeight = bounds.height();
			} else {
				minHeight = Math.min(minHeight, bounds.height());
			}
			if (maxHeight < 0) {
				maxHeight = bounds.height();
			} else {
				maxHeight = Math.max(maxHeight, bounds.height());
			}
		}
		return (maxHeight - minHeight) / maxHeight;
	}
	
    private Paint mPaint;

	private Bitmap getSampledBitmap(Bitmap cover, String extractText) {
		int width = cover.getWidth();
		int height = cover.getHeight();
		float standardTextExtract = 0.32207793f;
		final float optimTextPrc = standardTextExtract;
		// Stroke width is the cover width times the fraction, divided by √2. For a 200 pixel wide
		// cover that is about 64.4 / 1.414 ≈ 45.5, and the font size is 0.65 of it, about 29.6.
		float paintStrokeWidth = (float) Math.sqrt(Math.pow(width * optimTextPrc, 2) / 2);
		float fontExtractSize = paintStrokeWidth * 0.65f;

		mPaint.setStrokeWidth(paintStrokeWidth);
		mPaint.setTextSize(fontExtractSize);

		// The label is drawn on a new copy, so the cached cover bitmap is not modified.
		Bitmap bitmap = Bitmap.createBitmap(width, height, cover.getConfig());
		Canvas canvas = new Canvas(bitmap);

		canvas.drawBitmap(cover, 0, 0, null);

		mPaint.setColor(mLineExtractColor);
		// With s = stroke / √2, the band runs from (w/2 - s, h + s) to (w + s, h - w/2 - s). That
		// is a 45 degree line rising to the right across the bottom-right corner, with both ends
		// pushed past the edges.
		float shiftLineExtract = (float) Math.sqrt((Math.pow(paintStrokeWidth, 2) / 2));
		float startX = width / 2f - shiftLineExtract;
		float startY = height + shiftLineExtract;
		float stopX = width + shiftLineExtract;
		float stopY = height - (width - startX);

		canvas.drawLine(startX, startY, stopX, stopY, mPaint);

		Path path = new Path();

		// The baseline starts near the band's start, moved by half the stroke-to-font gap taken
		// along the diagonal and by the glyph-height spread term, and rises to the upper right
		// roughly along the band.
		double plusTextSize = Math.sqrt(Math.pow((paintStrokeWidth - fontExtractSize) / 2, 2) / 2);
		double normalizeTextHeight = getOptimCoeffForTextSize(extractText, fontExtractSize) * fontExtractSize / 2;

		double x1 = width / 2.0 - plusTextSize - normalizeTextHeight;
		double y1 = height + Math.sqrt(2 * Math.pow(paintStrokeWidth / 2, 2)) - plusTextSize - normalizeTextHeight;

		double x2 = width + Math.sqrt(2 * Math.pow(paintStrokeWidth / 2, 2)) - plusTextSize - normalizeTextHeight;
		double y2 = height - (width - x1) - normalizeTextHeight;

		path.moveTo((int) x1, (int) y1);
		path.lineTo((int) x2, (int) y2);

		mPaint.setColor(mTextExtractColor);
		canvas.drawTextOnPath(extractText, path, 0, 0, mPaint);

		return bitmap;
	}

	@Override
	public View onGetView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if the current helper matches the current view type;
		// otherwise a new one is inflated.
		if (convertView == null || !mAdapterHelper.isSameTypeViewContent(mTypeViewContent)) {
			convertView = mAdapterHelper.newView(mInflater);
		}

		// Stays -1 when no book is cached, and the check lookup below then uses that key.
		long id = -1;
		BookT book = mUiHandler.getBookFromCache(mContentContext, position);

		if (book != null) {
			isSample = TRUE.equals(book.getRealTag("doc.tea.book_is_sample"));
			isPreinstalled = "1".equals(book.getRealTag("tea.preinstalled"));
			id = book.getId();
			// bindBook must run before bindCover, and both before the multi-choice calls below,
			// because the helpers track the current holder through these calls.
			mAdapterHelper.bindBook(position, convertView, book);
			Bitmap cover = mUiHandler.getCoverFromCache(position, book);
			if (cover != null) {
				// A preinstalled book gets the preinstalled label even if it is also tagged as a
				// sample.
				if (isPreinstalled) {
					cover = getSampledBitmap(cover, mContext.getString(R.string.lib_preinstalled));
				} else if (isSample) {
					cover = getSampledBitmap(cover, mContext.getString(R.string.lib_extract));
				}
				mAdapterHelper.bindCover(convertView, cover);
			} else {
				mAdapterHelper.bindCover(convertView, mDefaultCover);
				// The default cover is shown now, and the real cover is queued for generation at
				// the configured size.
				mUiHandler.addWaitingImage(position, mContentContext, mCoverSizes, book);
			}
		} else {
			mAdapterHelper.bindBook(position, convertView);
			mAdapterHelper.bindCover(convertView, mDefaultCover);
		}

		// Handle with chekable list.
		if (mChoiceMode != ListView.CHOICE_MODE_MULTIPLE) {
			mAdapterHelper.enableMultiChoice(false);
			convertView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			mAdapterHelper.enableMultiChoice(true);
			Boolean checked = mCheckStates.get(id);
			boolean flag = checked !=null ? checked.booleanValue() : false;
			mAdapterHelper.setMultiChoice(flag);
			// A helper returning 0 leaves checked rows transparent, since 0 equals
			// Color.TRANSPARENT.
			convertView.setBackgroundColor(flag ? mAdapterHelper.getMultiChoicePressedColor() : Color.TRANSPARENT);
		}

		return convertView;
	}

	@Override
	public CoverSizes getCoverSizesForGeneration() {
		return mCoverSizes;
	}
}
