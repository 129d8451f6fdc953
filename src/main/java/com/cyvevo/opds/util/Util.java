package com.cyvevo.opds.util;

import android.text.Html;

public class Util {

	/**
	 * Text whose feed marked it as holding markup is shown with its tags applied.
	 */
	public static CharSequence formatTextWithTags(String text, boolean containsTags) {
		return containsTags ? Html.fromHtml(text) : text;
	}
}
