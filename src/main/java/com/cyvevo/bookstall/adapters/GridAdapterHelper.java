/*
 * Builds and fills grid cells that show a book cover, a favorite toggle and a multi-choice
 * checkbox, sized from the config's column dimensions for the current orientation. newView caches
 * each cell's child views in a holder stored as the view tag. The bindBook overloads size the cell
 * and set up the toggle, and bindCover scales the bitmap into the cell and records that holder as
 * current. enableMultiChoice and setMultiChoice act on the holder bindCover saw last, so for each
 * cell they must run after bindCover.
 */
package com.cyvevo.bookstall.adapters;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.bookstall.simpleandroid.SaConfig;

import java.lang.ref.WeakReference;

public class GridAdapterHelper implements IAdapterHelper {

	private BaseAdapter mAdapter;
	private SaConfig mConfig;
	/**
	 * Cell size for the current orientation, used both for the cell layout params and to scale
	 * covers.
	 */
	private int mColumnWidth;
	private int mColumnHeight;
	/**
	 * One params instance is shared by every cell and replaced rather than changed on orientation
	 * change.
	 */
	private AbsListView.LayoutParams mGridItemLayoutParams;
	private View.OnClickListener mFavoriteClickListener;
	/**
	 * Set only by bindCover; weak so that cells dropped by the grid are not kept alive here.
	 */
	private WeakReference<ViewHolder> mCurrentHolderRef;

	public GridAdapterHelper(BaseAdapter adapter, SaConfig config, int orientation, View.OnClickListener favoriteClickListener) {
		mAdapter = adapter;
		mConfig = config;
		mFavoriteClickListener = favoriteClickListener;
		initOrientation(orientation);
	}

	public void setOrientation(int orientation) {
		initOrientation(orientation);
		// Rebinding is needed because existing cells still hold the old params object.
		mAdapter.notifyDataSetChanged();
	}

	public boolean isSameTypeViewContent(TypeViewContent typeViewContent) {
		return TypeViewContent.SKETCH.equals(typeViewContent);
	}

	private void initOrientation(int orientation) {
		mColumnWidth = mConfig.getColumnWidth(orientation);
		mColumnHeight = mConfig.getColumnHeight(orientation);
		mGridItemLayoutParams = new AbsListView.LayoutParams(mColumnWidth, mColumnHeight);
	}

	public View newView(LayoutInflater inflater) {
		// Inflated without a parent, so the cell has no grid layout params until bindBook assigns
		// them.
		View v = inflater.inflate(R.layout.sa_grid_item, null);
		ViewHolder holder = new ViewHolder();
		holder.cover = (ImageView) v.findViewById(android.R.id.icon);
		holder.check = (CheckBox) v.findViewById(android.R.id.checkbox);
		holder.favoriteView = (ImageView) v.findViewById(R.id.favorite_toggle);
		Matrix matrix = new Matrix();
		// Shifts the favorite icon inward by the configured margin on both axes.
		int translate = v.getContext().getResources().getDimensionPixelSize(R.dimen.sa_marginFavorite_in_grid);
		matrix.setTranslate(translate, translate);
		holder.favoriteView.setImageMatrix(matrix);
		holder.favoriteView.setOnClickListener(mFavoriteClickListener);
		v.setTag(holder);
		return v;
	}

	public void bindBook(int position, View v, BookT book) {
		v.setLayoutParams(mGridItemLayoutParams);
		ViewHolder holder = (ViewHolder) v.getTag();
		holder.favoriteView.setClickable(true);
		holder.favoriteView.setImageResource(book.isFavorite() ? R.drawable.sa_favorite_on : R.drawable.sa_favorite_off_grid);
		holder.favoriteView.setVisibility(View.VISIBLE);
		// The position tag lets the shared favorite listener find which cell's toggle was tapped.
		holder.favoriteView.setTag(Integer.valueOf(position));
	}

	public void bindBook(int position, View v) {
		v.setLayoutParams(mGridItemLayoutParams);
		ViewHolder holder = (ViewHolder) v.getTag();
		// Placeholder binding for a cell with no book: the toggle is hidden and unclickable but
		// still tagged with the position.
		holder.favoriteView.setClickable(false);
		holder.favoriteView.setVisibility(View.INVISIBLE);
		holder.favoriteView.setTag(Integer.valueOf(position));
	}
	
	public void bindCover(View v, Bitmap bitmap) {
		ViewHolder holder = (ViewHolder) v.getTag();
		holder.setCover(bitmap, mColumnWidth, mColumnHeight);
		mCurrentHolderRef = new WeakReference<ViewHolder>(holder);
	}

	@Override
	public void enableMultiChoice(boolean multiChoiceEnabled) {
		ViewHolder holder = mCurrentHolderRef.get();
		if (holder != null) {
			holder.check.setVisibility(multiChoiceEnabled ? View.VISIBLE : View.INVISIBLE);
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
	    return 0;
    }
	
	static class ViewHolder {
		ImageView cover;
		CheckBox check;
		ImageView favoriteView;
		WeakReference<Bitmap> bitmapRef;

		void setCover(Bitmap bitmap, int thumbnailWidth, int thumbnailHeight) {
			// Skips the matrix work when the same bitmap instance is already shown; a cleared weak
			// reference returns null and forces a rebind.
			if (bitmapRef == null || bitmapRef.get() != bitmap) {
				bitmapRef = new WeakReference<Bitmap>(bitmap);
				Matrix matrix = getMatrixForIcon(bitmap.getWidth(), bitmap.getHeight(), thumbnailWidth, thumbnailHeight);
				cover.setImageMatrix(matrix);
				cover.setImageBitmap(bitmap);
			}
		}

		/**
		 * Scales uniformly to the thumbnail width, then shifts the image so its bottom edge meets
		 * the thumbnail bottom. Example: a 100x150 bitmap in a 200x250 cell scales by 2 to
		 * 200x300, y = 250 - 300 = -50, so the top 50 pixels are cut off; a shorter image leaves a
		 * gap at the top instead.
		 */
		private Matrix getMatrixForIcon(int w, int h, int thumbnailWidth, int thumbnailHeight) {
			final float wd = (float) thumbnailWidth / w;
			Matrix matrix = new Matrix();
			matrix.postScale(wd, wd);
			int translate = (int) (h * wd);
			int y = thumbnailHeight - translate;
			matrix.postTranslate(0, y);
			return matrix;
		}
	}

}
