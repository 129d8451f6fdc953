package com.cyvevo.bookviewer.lib;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.cyvevo.bookviewer.R;

/** Icons drawn beside bookmarks; the ordinal is stored with the bookmark by the engine. */
public enum BookmarkIcon {
	NONE(0),
	BOOKMARK(R.drawable.icon_bookmark),
	NOTE(R.drawable.icon_note);

	public static final BookmarkIcon[] VALUES = values();

	private final int res_id;

	BookmarkIcon(int res_id) {
		this.res_id = res_id;
	}

	/** Returns the icon's drawable, with bounds of the given size when both sides are positive. */
	public Drawable makeDrawable(Resources res, int width, int height) {
		if (res_id == 0)
			return null;
		Drawable dr = res.getDrawable(res_id);
		if (dr != null && width > 0 && height > 0)
			dr.setBounds(0, 0, width, height);
		return dr;
	}
}
