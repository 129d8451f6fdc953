package com.cyvevo.bookstall.simpleandroid;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.cyvevo.bookstall.R;

/**
 * Sizes of the SimpleAndroid library: the cover size covers are made at, and the grid cells for
 * each orientation, which split the screen width into equal columns.
 */
public class SaConfig {
	public final int imageWidth;
	public final int imageHeight;
	private final int mScreenWidthPortrait;
	private final int mScreenWidthLandscape;
	private final int mMinColumnWidth;

	public SaConfig(Context context) {
		Resources res = context.getResources();
		imageWidth = res.getDimensionPixelSize(R.dimen.sa_cover_width);
		imageHeight = res.getDimensionPixelSize(R.dimen.sa_cover_height);
		mMinColumnWidth = res.getDimensionPixelSize(R.dimen.sa_grid_column_width);
		int w = res.getDisplayMetrics().widthPixels;
		int h = res.getDisplayMetrics().heightPixels;
		mScreenWidthPortrait = Math.min(w, h);
		mScreenWidthLandscape = Math.max(w, h);
	}

	private int getScreenWidth(int orientation) {
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? mScreenWidthLandscape : mScreenWidthPortrait;
	}

	private int getNumColumns(int orientation) {
		return Math.max(1, getScreenWidth(orientation) / mMinColumnWidth);
	}

	public int getNumColumns(Context context) {
		return getNumColumns(context.getResources().getConfiguration().orientation);
	}

	public int getColumnWidth(int orientation) {
		return getScreenWidth(orientation) / getNumColumns(orientation);
	}

	/**
	 * Cells keep the cover's proportions.
	 */
	public int getColumnHeight(int orientation) {
		return getColumnWidth(orientation) * imageHeight / imageWidth;
	}
}
