package com.cyvevo.slidingmenu.internal;

import android.app.Activity;
import android.os.Build;

import com.cyvevo.slidingmenu.SlidingMenuItem;

import java.util.Locale;

public class Util {

	public static boolean isSurfpadDevice() {
		return Build.MODEL != null && Build.MODEL.toLowerCase(Locale.ENGLISH).startsWith("surfpad");
	}

	public static boolean isGermanLocalLanguage() {
		return "de".equals(Locale.getDefault().getLanguage());
	}

	/**
	 * The store item is offered when the store's start screen is part of the app.
	 */
	public static boolean isSupportBookstoreMenuItem(Activity activity) {
		return activity.getPackageManager().resolveActivity(
				SlidingMenuItem.getIntent(activity, SlidingMenuItem.BOOK_STORE_PRIMARY), 0) != null;
	}
}
