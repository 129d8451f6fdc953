/*
 * Chooses placeholder cover drawables by hashing an item id into one of 24 buckets and looking up
 * the drawable field by name through reflection, and computes the pixel width to load for grid
 * covers.
 */
package com.cyvevo.bookland.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cyvevo.bookland.R;

/**
 * Contain frequently used methods for working with item covers.
 */
public class ItemCoverUtils {

	public static int getDefaultCoverBackground(String itemId) {

		int code = 0;
		try {
			// A null id throws here; the exception is caught, code stays 0, and the h0 drawable is
			// used.
			code = Math.abs(itemId.hashCode());
		} catch (Exception e) {
		}

		int resId = R.drawable.h0;
		if (code != 0) {
			// For example, a code of 50 gives 50 % 24 = 2, and 2 * 15 = 30, so the name is "h30".
			// Names run from h0 to h345 in steps of 15.
			String defaultCoverId = "h" + ((code % 24) * 15);
			try {
				// If no field has this name, the error is logged and the default drawable is kept.
				resId = R.drawable.class.getField(defaultCoverId).getInt(null);
			} catch (Exception e) {
				OSTLogger.e("Can not get value for field: " + defaultCoverId, e);
			}
		}

		return resId;
	}

	public static int getErrorBackground(String itemId) {

		int code = 0;
		try {
			code = Math.abs(itemId.hashCode());
		} catch (Exception e) {
		}

		int resId = R.drawable.h0_x;

		if (code != 0) {
			// Same bucket as getDefaultCoverBackground, with an "_x" suffix.
			String errorCoverId = "h" + ((code % 24) * 15) + "_x";
			try {
				resId =  R.drawable.class.getField(errorCoverId).getInt(null);
			} catch (Exception e) {
				OSTLogger.e("Can not get value for field: " + errorCoverId, e);
			}
		}

		return resId;
	}

	public static int getGridItemsCoversWidth(Context context) {
		Resources res = context.getResources();

		int screenWidth;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		} else {
			DisplayMetrics metrics = res.getDisplayMetrics();
			screenWidth = metrics.widthPixels;
		}

		int columnsNum = res.getInteger(R.integer.grid_columns_number);
		final float landPortColumnWidthReserveFactor = 1.5f;

		// Integer division happens first: a width of 1080 with 3 columns gives 360, times 1.5 is
		// 540.
		int imageWidth = (int) ((screenWidth / columnsNum) * landPortColumnWidthReserveFactor);

		return imageWidth;
	}
}
